package webview;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's web page renderer, which Robolectric has not (its WebView draws nothing): draws the
 * HTML last given to loadData/loadDataWithBaseURL as plain text, or else the loaded URL, so that a screenshot
 * shows what the page says. Everything else is Robolectric's ShadowWebView.
 * Registered in src/test/resources/robolectric.properties; used by the tests and the start (StartApp).
 */
@Implements(WebView.class)
public class ShadowTextWebView extends ShadowWebView {
    @RealObject
    private WebView web;

    /** the text the page shows */
    public CharSequence getText() {
        if (getLastLoadDataWithBaseURL() != null)
            return Html.fromHtml(getLastLoadDataWithBaseURL().data, Html.FROM_HTML_MODE_COMPACT);
        if (getLastLoadData() != null)
            return Html.fromHtml(getLastLoadData().data, Html.FROM_HTML_MODE_COMPACT);
        return getLastLoadedUrl() == null ? "" : getLastLoadedUrl();
    }

    /** fills the space the layout gives it, and draws, as the real renderer does */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        web.setWillNotDraw(false);
        reflector(ViewReflector.class, web).setMeasuredDimension(View.getDefaultSize(0, widthSpec),
                View.getDefaultSize(0, heightSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, web).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText();
        int width = web.getWidth() - web.getPaddingLeft() - web.getPaddingRight();
        if (text.length() == 0 || width <= 0)
            return;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(16 * web.getResources().getDisplayMetrics().scaledDensity);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        canvas.save();
        canvas.translate(web.getPaddingLeft(), web.getPaddingTop());
        layout.draw(canvas);
        canvas.restore();
    }

    @ForType(View.class)
    interface ViewReflector {
        void setMeasuredDimension(int width, int height);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
