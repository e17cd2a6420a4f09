package start

import com.facebook.soloader.SoLoader
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Constants
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric

/**
 * The app under Robolectric (robolectric.properties names it). Fresco's native loader can't run
 * there, so SoLoader goes into test mode first; Robolectric creates no content provider by itself,
 * so Picasso's (which gives Picasso.get() its context) is made here. The system properties
 * app.baseUrl and app.loginHostUrl, where the host sets them, point the app at a replacement server.
 */
class TestApp : App() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        System.getProperty("app.baseUrl")?.let { Constants.BASE_URL = it }
        System.getProperty("app.loginHostUrl")?.let { Constants.LOGIN_HOST_URL = it }
        super.onCreate()
    }
}
