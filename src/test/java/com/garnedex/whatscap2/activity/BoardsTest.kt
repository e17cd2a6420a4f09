/*
 * Drives the boards screens end to end in Robolectric against the stub server, checking both the
 * screens and what the server holds afterwards. The tests log in as the seeded user, open a screen
 * and tap through it. idleUntil waits out each server round trip. serverCaptions and serverBoards
 * read the server's lists with that user's token, so each assertion compares the UI with the
 * stored state. The last two tests skip the screens and bind board view holders and adapters
 * directly, to cover a board whose last share has no media and the insert notices adapters send as
 * pages arrive.
 */
package com.garnedex.whatscap2.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.BoardListAdapter
import com.garnedex.whatscap2.activity.adapter.BookmarkedBoardListAdapter
import com.garnedex.whatscap2.activity.adapter.ProfileBoardAdapter
import com.garnedex.whatscap2.activity.adapter.view_holder.BoardListItemViewHolder
import com.garnedex.whatscap2.activity.adapter.view_holder.ProfileBoardItemViewHolder
import com.garnedex.whatscap2.model.Board
import com.google.gson.Gson
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Screens
import start.Screens.withText

/** Boards: adding to, creating and taking out of them, the profile's boards, a board's shares and removing one. */
class BoardsTest : KotlinJobTest() {
    /** What the server holds: the captions of a board of user 1 (or of /me/shares). */
    private fun serverCaptions(path: String) = serverList(path, "token-ming").map { it["caption"].asString }

    /**
     * Maps each of the user's board names to its id. A board made during a test has an id only the
     * server knows, so it is looked up by name. Two boards with one name keep the later id.
     */
    private fun serverBoards() = serverList("/me/boards", "token-ming", "board_list").associate { it["name"].asString to it["board_id"].asString }

    /**
     * Scrolls the main feed to the row showing the caption, taps that row's bookmark button and
     * returns the AddToBoardActivity the tap starts.
     */
    private fun bookmarkFromFeed(main: MainActivity, caption: String): AddToBoardActivity {
        rowOf(scrollTo(main.findViewById(R.id.recyclerView), caption)).findViewById<View>(R.id.bookmarkBtn).performClick()
        return next(main, AddToBoardActivity::class.java)
    }

    @Test
    fun addAShareToABoardAndToANewBoard() {
        login()
        val main = startMain()
        val add = bookmarkFromFeed(main, "今日隻貓又瞓咗成日")
        idleUntil("the boards") { withText(add.window.decorView, "我的最愛").isNotEmpty() }
        Screens.tap("我的最愛")
        idleUntil("the share added") { add.isFinishing }
        assertEquals(MainActivity.RESULT_ADDED, shadowOf(add).resultCode)
        // The share just added comes first, ahead of the two the board already held.
        assertEquals(listOf("今日隻貓又瞓咗成日", "自製拉麵", "狗狗第一次去海灘"), serverCaptions("/me/board/b1"))
        // Robolectric does not hand a finished activity's result back on its own, so the result is
        // delivered to main by hand. Only then does main show its single added notice.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        assertEquals(1, withText(main.window.decorView, "已加入收藏夾").size)

        // A share already on a board opens the screen with that board shown as the latest. Tapping
        // its indicator and confirming takes the share out instead of adding it.
        val holding = bookmarkFromFeed(main, "自製拉麵") // already in 我的最愛: shown as its latest board
        idleUntil("the board holding it") { withText(holding.findViewById(R.id.latestBookmarkContainer), "我的最愛").isNotEmpty() }
        holding.findViewById<View>(R.id.recent_board_bookmarked_indicator).performClick()
        confirm()
        idleUntil("the share taken out") { "自製拉麵" !in serverCaptions("/me/board/b1") }

        val again = bookmarkFromFeed(main, "長圖：一日嘅行程")
        again.findViewById<View>(R.id.newBoardContainer).performClick()
        confirm { it.findViewById<EditText>(R.id.editText).setText("行程") }
        idleUntil("the board made and the share added") { again.isFinishing }
        assertEquals(MainActivity.RESULT_CREATED_AND_ADDED, shadowOf(again).resultCode)
        // The new board holds only the share it was made from.
        assertEquals(listOf("長圖：一日嘅行程"), serverCaptions("/me/board/" + serverBoards()["行程"]))
    }

    @Test
    fun profileListsOpensAndDeletesBoards() {
        login()
        val main = startMain()
        main.findViewById<View>(R.id.action_profile).performClick()
        idleUntil("the boards") { withText(main.window.decorView, "我的最愛").isNotEmpty() }
        touch(withText(main.window.decorView, "我的最愛").first())
        val board = next(main, BoardDetailsActivity::class.java)
        assertEquals("b1", board.intent.getStringExtra("id"))
        // The tile passes the board's id and its share count, which is 2 for b1 here.
        assertEquals(2, board.intent.getIntExtra("noOfShare", 0))
        // Child 0 of the board list is the uploads tile, not a board. It opens the details with
        // %USERUPLOAD% as the id.
        touch(main.findViewById<RecyclerView>(R.id.boardListView).getChildAt(0)) // the "my uploads" tile
        assertEquals("%USERUPLOAD%", next(main, BoardDetailsActivity::class.java).intent.getStringExtra("id"))

        // long press: select, then delete the board
        touch(withText(main.window.decorView, "我的最愛").first(), long = true)
        main.window.decorView.findViewById<View>(R.id.action_remove).performClick()
        confirm()
        // There are two waits: first the server drops the board, then the profile's list is
        // fetched again and loses its tile.
        idleUntil("the board deleted") { "我的最愛" !in serverBoards() }
        idleUntil("the boards reloaded") { withText(main.window.decorView, "我的最愛").isEmpty() }
    }

    /** BoardDetailsActivity as ProfileFragment.accessBoardDetails opens it. */
    private fun openBoard(vararg extras: Pair<String, Any>): BoardDetailsActivity {
        // Int values go in as int extras and every other value is cast to String, so a value of
        // any other type throws ClassCastException. setup() takes the activity through its
        // start-up lifecycle, so its views exist on return.
        val intent = Intent(RuntimeEnvironment.getApplication(), BoardDetailsActivity::class.java)
        extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        return Robolectric.buildActivity(BoardDetailsActivity::class.java, intent).setup().get()
    }

    /**
     * Only the cells the grid has laid out as child views, not every item of its adapter.
     */
    private fun gridCells(board: BoardDetailsActivity): List<View> {
        val grid = board.findViewById<RecyclerView>(R.id.fragment_grid_recyclerView)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    @Test
    fun boardDetailsAndMyUploads() {
        login()
        val board = openBoard("name" to "我的最愛", "id" to "b1", "noOfShare" to 2)
        val root = board.window.decorView
        assertEquals(1, withText(root, "我的最愛").size)
        // The grid may not exist yet, hence the nullable lookup. The wait ends when both of b1's
        // shares are laid out.
        idleUntil("the grid") { board.findViewById<RecyclerView?>(R.id.fragment_grid_recyclerView)?.childCount == 2 }
        assertEquals(1, withText(root, "共 2 個分享").size)
        touch(gridCells(board)[1])
        idleUntil("the list") { withText(root, "狗狗第一次去海灘").isNotEmpty() }
        Screens.idleFor(100) // as a user looks: the list scrolls to the tapped share 50 ms on
        board.onBackPressed()
        assertEquals(View.VISIBLE, board.findViewById<View>(R.id.fragment_grid_recyclerView).visibility)
        // the toolbar's trash: select a cell, remove it
        board.findViewById<View>(R.id.toggleRemove).performClick()
        touch(gridCells(board)[0])
        board.window.decorView.findViewById<View>(R.id.action_remove).performClick()
        confirm()
        // Cell 0 is 自製拉麵, the first share on b1, so only 狗狗第一次去海灘 is left.
        idleUntil("the share removed") { serverCaptions("/me/board/b1") == listOf("狗狗第一次去海灘") }
        idleUntil("the grid and count") { gridCells(board).size == 1 && withText(root, "共 1 個分享").isNotEmpty() }

        val uploads = openBoard("id" to "%USERUPLOAD%")
        assertEquals(1, withText(uploads.window.decorView, "我的分享").size)
        idleUntil("my uploads") { uploads.findViewById<RecyclerView?>(R.id.fragment_grid_recyclerView)?.childCount == 2 }
        touch(gridCells(uploads)[0])
        idleUntil("the list") { withText(uploads.window.decorView, "今日隻貓又瞓咗成日").isNotEmpty() }
    }

    @Test
    fun removeAShareFromABoardsList() {
        login()
        val board = openBoard("name" to "我的最愛", "id" to "b1", "noOfShare" to 2)
        val root = board.window.decorView
        idleUntil("the grid") { board.findViewById<RecyclerView?>(R.id.fragment_grid_recyclerView)?.childCount == 2 }
        touch(gridCells(board)[0])
        idleUntil("the list") { withText(root, "自製拉麵").isNotEmpty() }
        rowOf(withText(root, "自製拉麵").first()).findViewById<View>(R.id.bookmarkBtn).performClick()
        confirm()
        idleUntil("the share removed") { serverCaptions("/me/board/b1") == listOf("狗狗第一次去海灘") }
        idleUntil("the count") { withText(root, "共 1 個分享").isNotEmpty() }
        assertTrue(withText(root, "自製拉麵").isEmpty())
        board.onBackPressed() // the list changed: the grid is fetched again
        idleUntil("the new grid") { board.findViewById<RecyclerView?>(R.id.fragment_grid_recyclerView)?.childCount == 1 }
    }

    @Test
    fun boardWhoseLastShareHasNoMedia() {
        login()
        // Takes b1's JSON from the server and empties last_share's media_list, so the board's
        // latest share has no image to show.
        val json = serverList("/me/boards", "token-ming", "board_list").first { it["board_id"].asString == "b1" }
        json.getAsJsonObject("last_share").add("media_list", JsonArray())
        val board = Gson().fromJson(json, Board::class.java)
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.KotlinAppTheme)
        // A parent with a layout manager, for the view holders to inflate into.
        val parent = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }

        val tile = ProfileBoardItemViewHolder(parent, R.layout.view_holder_profile_board_list, context, object : ProfileBoardItemViewHolder.BoardItemListener {
            override fun onBoardClick(board: Board, position: Int) {}
            override fun onUserUploadClick() {}
        })
        // Fed at position 1, since position 0 of the profile's list is the uploads tile.
        tile.feed(ProfileBoardAdapter.ProfileBoardItemObject(board), 1)
        // No thumbnail is loaded, and binding must not throw.
        assertNull(tile.itemView.findViewById<ImageView>(R.id.thumbnailImage).drawable)

        val row = BoardListItemViewHolder(parent, R.layout.view_holder_board_list, object : BoardListItemViewHolder.BoardListItemListener {
            override fun onClick(board: Board) {}
            override fun onInvokeBookmark(board: Board, isBookmarked: Boolean) {}
        }, context)
        row.bind(board)
        assertNull(row.itemView.findViewById<ImageView>(R.id.board_thumbnail).drawable)
    }

    @Test
    fun boardListsInsertTheBoardsTheyAreFedAfterTheirRows() {
        login()
        val board = Gson().fromJson(serverList("/me/boards", "token-ming", "board_list").first(), Board::class.java)
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.KotlinAppTheme)
        val listener = object : BoardListItemViewHolder.BoardListItemListener {
            override fun onClick(board: Board) {}
            override fun onInvokeBookmark(board: Board, isBookmarked: Boolean) {}
        }
        // Records every range the adapter reports as inserted while it is fed two pages: one
        // board, then two more. The expected [(0,1),(1,2)] means the second page lands at
        // positions 1 and 2, after the row already there, and no other inserts are reported.
        fun inserted(adapter: RecyclerView.Adapter<*>, feed: (List<Board>) -> Unit): List<Pair<Int, Int>> {
            val ranges = mutableListOf<Pair<Int, Int>>()
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { ranges += positionStart to itemCount }
            })
            feed(listOf(board)) // the first page, into an empty list
            feed(listOf(board, board))
            return ranges
        }
        val all = BoardListAdapter(listener, context)
        assertEquals(listOf(0 to 1, 1 to 2), inserted(all, all::feed))
        val bookmarked = BookmarkedBoardListAdapter(listener, context)
        assertEquals(listOf(0 to 1, 1 to 2), inserted(bookmarked, bookmarked::feed))
    }
}
