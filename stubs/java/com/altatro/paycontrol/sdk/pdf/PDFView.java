// Stand-in for the SDK's PDF renderer: a plain view that shows the operation text and one blank
// placeholder page block (A4 proportions, with a shadow-coloured frame) per page of the PDF; pages are
// counted from the "/Type /Page" objects of the decoded document. Pinch zoom scales the content.
package com.altatro.paycontrol.sdk.pdf;

import android.content.Context;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends LinearLayout {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private final LinearLayout content;
    private final ScaleGestureDetector scaleDetector;
    private boolean zoomEnable;
    private float scale = 1f;

    private PDFView(Context context, int bgColor, String text, int textColor, int textSizePx, int marginPx,
                    int shadowColor, int pages) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(bgColor);
        ScrollView scroll = new ScrollView(context);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setPadding(marginPx, marginPx, marginPx, marginPx);
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(textColor);
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx);
        content.addView(tv);
        for (int i = 0; i < pages; i++) {
            FrameLayout frame = new FrameLayout(context);
            frame.setBackgroundColor(shadowColor);
            frame.setPadding(0, 0, 4, 4);
            View page = new PageBlock(context);
            page.setBackgroundColor(0xFFFFFFFF);
            frame.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = marginPx;
            content.addView(frame, lp);
        }
        scroll.addView(content);
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
                content.setScaleX(scale);
                content.setScaleY(scale);
                return true;
            }
        });
    }

    /** Adds the view to container; null when base64Pdf does not decode to a PDF document. */
    public static PDFView showPDF(String base64Pdf, FrameLayout container, int bgColor, String text, int textColor,
                                  int textSizePx, int unused, int marginPx, int shadowColor) {
        byte[] data;
        try {
            data = Base64.decode(base64Pdf, Base64.DEFAULT);
        } catch (RuntimeException e) {
            return null;
        }
        String doc = new String(data, StandardCharsets.ISO_8859_1);
        if (!doc.startsWith("%PDF")) return null;
        int pages = 0;
        Matcher m = PAGE.matcher(doc);
        while (m.find()) pages++;
        PDFView view = new PDFView(container.getContext(), bgColor, text, textColor, textSizePx, marginPx,
                shadowColor, pages);
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void setZoomEnable(boolean enable) {
        zoomEnable = enable;
    }

    /** The app passes no header (null); there is none to show. */
    public void setHeader(Object header, int bgColor, int textColor) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (zoomEnable) {
            scaleDetector.onTouchEvent(ev);
            if (scaleDetector.isInProgress()) return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (zoomEnable) scaleDetector.onTouchEvent(ev);
        return zoomEnable || super.onTouchEvent(ev);
    }

    /** A blank page with A4 proportions (height = width * 297 / 210). */
    private static class PageBlock extends View {
        PageBlock(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(w, w * 297 / 210);
        }
    }
}
