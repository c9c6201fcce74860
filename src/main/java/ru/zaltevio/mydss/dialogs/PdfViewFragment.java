/*
 * Shows a Transaction's document full-screen. initPdf passes the transaction's binary data and
 * text to PDFView.showPDF inside a frame layout, with colours and spacing taken from resources,
 * and then enables zooming on the returned view. The close button dismisses the dialog, and an
 * orientation change restyles the button and rebuilds the document.
 */
package ru.zaltevio.mydss.dialogs;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.pdf.PDFView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.CPFragment;

public class PdfViewFragment extends CPDialogFragment {

    private FrameLayout layout_transaction_pdf;
    private ImageView btn_close;
    private Transaction transaction;

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    protected void initInterface(View rootView) {
        CPFragment.addOnTouchById(R.id.btn_close, rootView, this);
        btn_close = findViewById(R.id.btn_close, rootView, ImageView.class);
        layout_transaction_pdf = findViewById(R.id.layout_transaction_pdf, rootView, FrameLayout.class);
        initPdf();
    }

    private void initPdf() {
        // If no transaction was set before showing, the frame stays empty.
        if (transaction != null) {
            // Children left by an earlier build are removed first, so a rebuild from
            // orientationChanged starts from an empty frame.
            layout_transaction_pdf.removeAllViews();
            String pdf = transaction.getBinaryData().toString();
            // The spacing argument before the shadow colour uses the top-margin dimension on
            // tablets and the side-margin dimension elsewhere.
            PDFView pdfView = PDFView.showPDF(pdf, layout_transaction_pdf, getResources().getColor(R.color.color_bg_keys), transaction.getTransactionText(), getResources().getColor(R.color.color_black)
                    , (int) getResources().getDimension(R.dimen.size_16), 0, (int) (MainActivity.getActivity().isTablet() ? getResources().getDimension(R.dimen.margin_transaction_top) : getResources().getDimension(R.dimen.margin_transaction_side)), getResources().getColor(R.color.color_pdf_shadow));
            // showPDF may return null, and in that case the zoom and header settings are skipped.
            if (pdfView != null) {
                pdfView.setZoomEnable(true);
                pdfView.setHeader(null, -1, -1);
            }
        }
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_pdf_view);
        setLogTag(DialogFragment.class.getSimpleName());
        setStyle(R.style.DialogAppTheme);
    }

    @Override
    protected void click(View view) {
        // Taps on any other view are ignored.
        if (view.getId() == R.id.btn_close) dismiss();

    }

    @Override
    public void orientationChanged() {
        btn_close.setImageResource(R.drawable.ic_close_w);
        btn_close.setPadding((int) getResources().getDimension(R.dimen.default_margin_16), 0, (int) getResources().getDimension(R.dimen.default_margin_16), 0);
        initPdf();
    }
}
