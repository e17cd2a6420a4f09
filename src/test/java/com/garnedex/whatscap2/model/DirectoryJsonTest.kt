/*
 * Checks MyGson's parsing of a directory list, which picks a Directory subclass from each object's
 * type field. "directory" gives a SubDirectory with nested children, and "tag" gives a
 * DirectoryTag whose object becomes item. An unknown type leaves a null entry in its place instead
 * of dropping it, so the list keeps all three positions.
 */
package com.garnedex.whatscap2.model

import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectoryJsonTest {
    @Test
    fun directoryListPicksTheSubclassByType() {
        val json = """[
            {"type": "directory", "dir_id": "1", "name": "Movies", "items": [
                {"type": "tag", "dir_id": "2", "name": "Cats", "object": {"tag_id": "7", "name": "cat"}}
            ]},
            {"type": "tag", "dir_id": "3", "name": "Dogs", "object": {"tag_id": "8", "name": "dog"}},
            {"type": "banner", "dir_id": "4", "name": "Unknown"}
        ]"""
        val list: List<Directory?> = MyGson.fromJson(json, object : TypeToken<List<Directory>>() {}.type)

        assertEquals(3, list.size)
        val movies = list[0] as SubDirectory
        assertEquals("Movies", movies.name)
        val cats = movies.children.single() as DirectoryTag
        assertEquals("cat", cats.item!!.name)
        assertTrue(list[1] is DirectoryTag)
        assertNull(list[2])
    }
}
