/*
 * Lets the user pick a device image: it reads the MediaStore image table in the background, groups
 * non-WebP images by parent directory, and shows them in a grid with a large banner preview at the
 * top. onAttach sets the activity callback and onCreateView binds the views and runs initLayout
 * before query starts. query fills deviceImageDirectoryList and rootImageDirectory, then
 * onDeviceDirectoryQueried fills the spinner names on the UI thread. Choosing a spinner entry or
 * tapping a grid cell calls setBannerImage, which records selectedImgUri. The continue button then
 * hands that path to the callback.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.Interfaces.ImagePickerFragmentCallback
import com.garnedex.whatscap2.activity.adapter.view_holder.wcImagePickerGridItemViewHolder
import com.garnedex.whatscap2.activity.adapter.wcImagePickerGridAdapter
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.model.wcImageDirectory
import com.garnedex.whatscap2.model.wcImageFile
import com.garnedex.whatscap2.ui.wcBlurProcessor
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.px2dip
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.windowManager
import org.jetbrains.anko.sdk25.coroutines.onClick

class ImagePickerFragment : Fragment() {

    lateinit var callback : ImagePickerFragmentCallback
    lateinit var spinnerToolBar : AppCompatSpinner
    lateinit var recyclerView : RecyclerView
    lateinit var headerViewHolder : RelativeLayout
    lateinit var recyclerAdapter : wcImagePickerGridAdapter
    lateinit var spinnerAdapter : ArrayAdapter<String>
    lateinit var quitBtn : ImageView
    lateinit var continueBtn : TextView
    lateinit var headerBanner : RelativeLayout
    private var scrWidth : Int = 0
    private var screenSize : HashMap<String, Int>? = null
    /**
     * Filled only by query, in first-seen order; position n in this list maps to spinner position
     * n + 1.
     */
    private val deviceImageDirectoryList : ArrayList<wcImageDirectory> = arrayListOf()
    /**
     * Spinner labels: one name per entry of deviceImageDirectoryList, plus an "all" label inserted
     * at index 0.
     */
    private val deviceImageDirectoryNameList : ArrayList<String> = arrayListOf()
    /**
     * Collects every non-WebP image from every directory and backs spinner position 0.
     */
    private val rootImageDirectory : wcImageDirectory = wcImageDirectory("ROOT","/")
    /**
     * Filesystem path of the image last shown in the banner; stays empty until setBannerImage
     * runs, which the continue button checks.
     */
    private var selectedImgUri : String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_image_picker, container, false)

        spinnerToolBar = v.findViewById(R.id.spinnerToolBar)
        recyclerView = v.findViewById(R.id.image_picker_recycler_view)
        headerViewHolder = v.findViewById(R.id.headerViewHolder)
        quitBtn = v.findViewById(R.id.quitBtn)
        continueBtn = v.findViewById(R.id.continueBtn)
        headerBanner = v.findViewById(R.id.headerBanner)

        initLayout()

        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        return v
    }

    fun initLayout(){

        screenSize = getScreenSize()
        // Stored in pixels because it is passed to ResizeOptions for the banner preview.
        scrWidth = getScreenSize()["x"]!!

        spinnerAdapter = ArrayAdapter<String>(context , R.layout.app_bar_picker_spinner_toolbar_spinner_itemlayout, this@ImagePickerFragment.deviceImageDirectoryNameList)
        spinnerAdapter.setDropDownViewResource(R.layout.app_bar_picker_spinner_toolbar_spinner_itemlayout_dropdown)
        spinnerToolBar.adapter = spinnerAdapter

        spinnerToolBar.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // Example: position 0 gives -1 and selects rootImageDirectory; position 3 selects
                // deviceImageDirectoryList[2].
                val realDirPos = position - 1 // First index refers to ROOT thus invalid for directory list

                val targetDir = if(realDirPos == -1){
                    this@ImagePickerFragment.rootImageDirectory
                }else{
                    this@ImagePickerFragment.deviceImageDirectoryList[realDirPos]
                }

                val imgList = targetDir.extract()
                // A directory can be empty, for example one that only held WebP files; the grid
                // and banner then keep showing the previous directory.
                if(imgList.isNotEmpty()) {
                    recyclerAdapter.invalidate(ArrayList(imgList))
                    setBannerImage(imgList[0])
                    recyclerView.scrollToPosition(0)
                }
            }
        }

        val itemListener = object : wcImagePickerGridItemViewHolder.PickerGridItemOnClickListener{
            override fun onClick(imageFile: wcImageFile, position: Int) {
                this@ImagePickerFragment.setBannerImage(imageFile)
            }
        }

        // The cell size is handed over in dp, taken from getShouldResizedTo.
        recyclerAdapter = wcImagePickerGridAdapter(context!!, getShouldResizedTo(), itemListener)
        recyclerView.layoutManager = GridLayoutManager(context, getRecyclerColumn())
        recyclerView.adapter = recyclerAdapter

        headerViewHolder.onClick{
            this@ImagePickerFragment.expandHeader()
        }

        quitBtn.onClick{
            callback.onFragmentBackPressed()
        }

        continueBtn.onClick {
            // selectedImgUri is a bare path, so the scheme is added here only so
            // getImgObjFromFileUri can read the name and extension; the callbacks get the bare
            // path parsed as a Uri.
            val uri = Uri.parse("file://${this@ImagePickerFragment.selectedImgUri}")
            val imaggeObj = getImgObjFromFileUri(uri)
            Utils.log(imaggeObj)
            Utils.log(selectedImgUri)
            if(selectedImgUri.isNotEmpty()) {
                if (imaggeObj != null && imaggeObj.imgExtension == wcImageFile.EXT_GIF) {
                    //GIF SPECIFIC ACTION
                    callback.onGIFSelected(Uri.parse(selectedImgUri))
                }else {
                    callback.onSelectedImage(Uri.parse(selectedImgUri))
                }
            }else{
                val toast = Toast.makeText(activity, R.string.wc_image_picker_no_selection_toast, Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        // Layout exp

        val params : ViewGroup.LayoutParams = headerBanner.layoutParams
        // The banner's height is set to the screen width in pixels.
        params.height = getScreenSize()["x"]!!
        headerBanner.layoutParams = params

    }

    fun hideImageModAction(){
    }

    fun showImageModAction(){
    }

    /**
     * Loads the image at up to scrWidth square into headerPreview, with animations autoplaying so
     * GIFs move, reusing the old controller. For non-GIFs it also loads a 128x128 copy through
     * wcBlurProcessor into headerPreviewBlurrer; for GIFs it clears that view. It then records the
     * path and expands the app bar. Needs the fragment view to exist, as view!! is used.
     */
    fun setBannerImage(imageFile : wcImageFile){

        val uri = Uri.parse("file://${imageFile.imgPath}")
        val fadeInImageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(ResizeOptions(scrWidth,scrWidth))
                .setLocalThumbnailPreviewsEnabled(true)
                .build()

        val fadeInDraweeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(fadeInImageRequest)
                .setOldController(view!!.findViewById<SimpleDraweeView>(R.id.headerPreview).controller)
                .setAutoPlayAnimations(true)
                .build()

        view!!.findViewById<SimpleDraweeView>(R.id.headerPreview).controller = fadeInDraweeController

        if(imageFile.imgExtension == wcImageFile.EXT_GIF){

            hideImageModAction()
            view!!.findViewById<SimpleDraweeView>(R.id.headerPreviewBlurrer).setImageDrawable(null)

        }else {

            showImageModAction()

            val gifProcessor = wcBlurProcessor()
            val fadeInImageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(ResizeOptions(128, 128))
                    .setPostprocessor(gifProcessor)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .build()

            val fadeInDraweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(fadeInImageRequest)
                    .setOldController(view!!.findViewById<SimpleDraweeView>(R.id.headerPreviewBlurrer).controller)
                    .build()

            view!!.findViewById<SimpleDraweeView>(R.id.headerPreviewBlurrer).controller = fadeInDraweeController
        }

        selectedImgUri = imageFile.imgPath

        expandHeader()

    }

    /**
     * If the context is null, no display is read and the map holds 0 for both keys.
     */
    fun getScreenSize() : HashMap<String, Int> {
        val display = context?.windowManager?.defaultDisplay
        val size = Point()
        @Suppress("DEPRECATION")
        display?.getSize(size)
        return hashMapOf("x" to size.x, "y" to size.y)
    }

    fun getRecyclerColumn() : Int{
        // The threshold is in raw pixels: a 1080 px wide screen gets 4 columns, a 480 px one gets
        // 3.
        return if(getScreenSize()["x"]!! >= 600){
            4
        }else{
            3
        }
    }

    fun getShouldResizedTo() : Int{
        // Example: 1080 px / 4 columns = 270 px; at density 3, px2dip gives 90 dp, and toInt
        // truncates any fraction.
        val width = getScreenSize()["x"]!! / getRecyclerColumn()
        return this.activity!!.px2dip(width).toInt()
    }

    fun expandHeader(){
        view!!.findViewById<AppBarLayout>(R.id.app_bar_layout)
                .setExpanded(true,true)
    }

    /**
     * Called from query's background block: names are appended there, then the UI-thread block
     * inserts the "all" label at index 0 so spinner positions line up with the offset used in
     * onItemSelected.
     */
    fun onDeviceDirectoryQueried(){

        // Add list of directory to directory dropdown

        for (directory:wcImageDirectory in this.deviceImageDirectoryList){
            deviceImageDirectoryNameList.add(directory.name)
        }

        context?.runOnUiThread {
            deviceImageDirectoryNameList.add(0,resources.getString(R.string.wc_image_picker_all_gallery_toast))
            spinnerAdapter.notifyDataSetChanged()
            spinnerToolBar.setSelection(0)

            // Rows are read newest first, so this is the first image that went into the root
            // directory.
            val firstImg = rootImageDirectory.getFirst()

            if(firstImg != null)
                setBannerImage(firstImg)
        }

    }

    /**
     * Linear scan returning the first directory with a matching name, or -1; in query it is only
     * called after filter found a match.
     */
    fun indexOfDir(dirName : String) : Int{
        var index = 0
        for (directory in deviceImageDirectoryList){
            if(directory.name == dirName)
                return index
            index += 1
        }
        return -1
    }

    /**
     * Example: "/sdcard/DCIM/Camera/a.jpg" gives the directory path "/sdcard/DCIM/Camera" and the
     * last segment "Camera". The path must contain at least one slash, or substring(0, -1) throws.
     */
    fun getParentDirectory(path: String) : wcImageDirectory{
        var str = path.substring(0,path.lastIndexOf("/"))
        str = str.substring(str.lastIndexOf("/") + 1)

        return wcImageDirectory(path.substring(0,path.lastIndexOf("/")),str)
    }

    /**
     * Runs on a background thread via doAsync. The rows are sorted by DATE_ADDED descending, so
     * each directory and the root get their images newest first.
     */
    fun query(root : Uri){

        doAsync {

            val cr = context?.contentResolver

            val c = cr?.query(root,null,null,null, MediaStore.Images.Media.DATE_ADDED + " DESC")

            // A null cursor, for example when the context is gone, skips the loop, but
            // onDeviceDirectoryQueried still runs.
            while(c != null && c.moveToNext()){

                val id = c.getString(c.getColumnIndex(MediaStore.Images.Media._ID))
                val imgPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))
                val name = imgPath.substring(imgPath.lastIndexOf("/") + 1)

                val imgObj = wcImageFile(name, id, imgPath)

                val parentDir = this@ImagePickerFragment.getParentDirectory(imgPath)
                val filterResults = this@ImagePickerFragment.deviceImageDirectoryList.filter { it.name == parentDir.name }.toCollection(ArrayList())

                // Directories are matched by their name field, so rows whose parents give the same
                // name share one entry.
                if (filterResults.isNotEmpty()){

                    // Walk in to known directory
                    if(imgObj.imgExtension != wcImageFile.EXT_WEBP) {
                        this@ImagePickerFragment.deviceImageDirectoryList[indexOfDir(parentDir.name)].addToDirectory(imgObj)
                    }

                }else{

                    // Create new directory, add the image to it and save it into directory list
                    if(imgObj.imgExtension != wcImageFile.EXT_WEBP) {
                        // A directory first seen through a WebP file is still added to the list,
                        // but it stays empty unless later rows add other images.
                        parentDir.addToDirectory(imgObj)
                    }
                    this@ImagePickerFragment.deviceImageDirectoryList.add(parentDir)
                }

                // Add imageObject to root
                if(imgObj.imgExtension != wcImageFile.EXT_WEBP) {
                    this@ImagePickerFragment.rootImageDirectory.addToDirectory(imgObj)
                }

            }

            // Closed only after the loop ends; an exception thrown inside the loop skips this
            // close.
            c?.close()

            this@ImagePickerFragment.onDeviceDirectoryQueried()

        }
    }

    fun getImgObjFromFileUri(source : Uri) : wcImageFile{
        val str = source.toString()
        val temp = str.substring(str.indexOf("file://") + "file://".length)
        val imgName = temp.substring(temp.lastIndexOf("/") + 1)
        // The id is left null because only the name and path are known from a file Uri.
        return wcImageFile(imgName,null,temp)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement ImagePickerFragmentCallback, or this cast throws; the
        // quit and continue handlers rely on it being set.
        callback = getActivity() as ImagePickerFragmentCallback
    }

}
