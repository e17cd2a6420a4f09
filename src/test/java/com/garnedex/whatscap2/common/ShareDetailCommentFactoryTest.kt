package com.garnedex.whatscap2.common

import com.garnedex.whatscap2.model.Comment
import com.garnedex.whatscap2.model.MyGson
import org.junit.Assert.assertEquals
import org.junit.Test

class ShareDetailCommentFactoryTest {
    private fun reply(id: Int) = MyGson.fromJson("""{"comment_id": "r$id", "share_id": 1, "msg": "m$id",
        "status": "active", "reply_list": []}""", Comment::class.java)

    @Test
    fun featuresTheFirstRepliesAndKeepsTheRestBack() {
        val factory = ShareDetailCommentFactory()
        (1..5).forEach { factory.appendComment(reply(it)) }

        assertEquals(listOf("r1", "r2", "r3"), factory.extractFeaturedReply().map { it.commentId })
        assertEquals(listOf("r4", "r5"), factory.filterFeatured().map { it.commentId })
        assertEquals(2, ++factory.currentReplyPage)

        val few = ShareDetailCommentFactory().apply { appendComment(reply(9)) }
        assertEquals(1, few.extractFeaturedReply().size)
        assertEquals(0, few.filterFeatured().size)
    }
}
