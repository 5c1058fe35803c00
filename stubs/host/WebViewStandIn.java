/*
 * Stand-in for the page's JavaScript engine, which Robolectric's WebView lacks: every call the app
 * makes on the page through evaluateJavascript is kept in order and handed to a listener, so tests
 * and the console see each nativeReply, toast or event as it happens.
 */
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();
    public static volatile Consumer<String> listener;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        CALLS.add(script);
        Consumer<String> current = listener;
        if (current != null) current.accept(script);
    }
}
