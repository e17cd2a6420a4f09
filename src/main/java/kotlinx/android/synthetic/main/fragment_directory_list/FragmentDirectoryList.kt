package kotlinx.android.synthetic.main.fragment_directory_list

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import com.garnedex.whatscap2.R

// Views of layout fragment_directory_list by id (in place of the kotlin-android-extensions plugin).
val Fragment.recyclerView: RecyclerView get() = view!!.findViewById(R.id.recyclerView)
