package air.com.selbevan.eunitymobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

//Cordova's launcher activity: it reads res/xml/config.xml, which registers WebViewManager
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
