/*
 * Prepares each test's fresh Application before and after App's own onCreate. First comes library
 * setup that has to precede App: SoLoader's mode, Picasso's provider, AQuery's proxy route, the
 * first bitmap decode, and the reset of static caches and singletons. super.onCreate follows. Then
 * Fresco is shut down and initialised again with HeapPoolFactory.
 */
package start

import android.graphics.BitmapFactory
import com.androidquery.callback.AbstractAjaxCallback
import com.androidquery.callback.BitmapAjaxCallback
import com.androidquery.util.AQUtility
import com.evnevo.AndroidApp._AbstractResourceTaker
import com.evnevo.AndroidApp.gcm.GCMRegister
import com.facebook.Session
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.soloader.SoLoader
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.util.SocialUtil
import com.squareup.picasso.PicassoProvider
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.ProxySelectorRoutePlanner
import org.robolectric.Robolectric
import java.io.FileInputStream
import java.net.ProxySelector

/**
 * The app under Robolectric (robolectric.properties names it). Fresco's native loader can't run
 * there, so SoLoader goes into test mode first; Robolectric creates no content provider by itself,
 * so Picasso's (which gives Picasso.get() its context) is made here; Fresco is set up again as App
 * sets it up, with its encoded images in Java memory (HeapPoolFactory). AQuery's Apache client (from
 * Maven, not Android's) is made to take the JVM's http proxy, as Android's own DefaultHttpClient
 * takes the system's, so the Java app's images come from the replacement server; its static caches
 * start empty in this run's folders. Each test is a fresh start, as a new process would be: the
 * Java app's singletons, which hold the last test's Application and what it had loaded, are
 * dropped.
 */
class TestApp : App() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // getClient is reached by reflection and called with no instance, as a static method.
        val client = AbstractAjaxCallback::class.java.getDeclaredMethod("getClient").apply { isAccessible = true }.invoke(null) as DefaultHttpClient
        // The planner consults this selector on each route rather than once, so proxy settings it
        // reports later apply to every fetch.
        client.routePlanner = ProxySelectorRoutePlanner(client.connectionManager.schemeRegistry, ProxySelector.getDefault())
        // libnativehelper sets its JNI class references up on first use, and two threads coming first at
        // once (AQuery decodes image files on several) break it and the JVM: so first, on this thread
        FileInputStream("/dev/null").use { BitmapFactory.decodeFileDescriptor(it.fd) }
        AQUtility.setCacheDir(getCacheDir()) // AQuery's caches are static: each run has its own app folders
        BitmapAjaxCallback.clearCache()
        AbstractAjaxCallback.cancel() // and no fetch of an earlier run stays queued
        // Each class's own static `_self` is set to null; getDeclaredField finds it only where
        // that class itself declares it, and throws NoSuchFieldException otherwise.
        for (c in listOf(_AbstractResourceTaker::class.java, SocialUtil::class.java, GCMRegister::class.java))
            c.getDeclaredField("_self").apply { isAccessible = true }.set(null, null)
        Session.setActiveSession(null) // and the Facebook stand-in's session
        // App's own setup runs only after the resets, so it starts from empty singletons and
        // caches.
        super.onCreate()
        // Shutting down before initialising again replaces whatever setup App made; the new config
        // keeps downsampling on and swaps in the heap pools.
        Fresco.shutDown()
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).setPoolFactory(HeapPoolFactory()).build())
    }
}
