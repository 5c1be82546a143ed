/*
 * Edits the file-name template held in settings, with an optional live preview. When a book is
 * supplied, the template is evaluated against it on opening and after every edit. Save writes the
 * edited text back to settings, Cancel discards it, and the neutral button opens a help page in a
 * browser.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.BookBase;
import com.torbeto.cclibrary.LocalData.Books.TemplateProcessor;

public class TemplateTestDialog {

    public static void show(final Context context, final BookBase book) {
        final AlertDialog.Builder alert = Data.getBuilder(context);
        alert.setTitle(R.string.templateEditorTitle);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.template_tester_layout, null);
        final TextView templateString = (TextView) dialogView.findViewById(R.id.templateTestEditbox);
        final TextView testResult = (TextView) dialogView.findViewById(R.id.templateTextResult);
        templateString.setText(AppSettings.getCCFileTemplate(context));
        // Without a book there is nothing to evaluate, so both the preview label and the result
        // view are hidden.
        if (book == null) {
            dialogView.findViewById(R.id.templateTextLabel).setVisibility(View.GONE);
            testResult.setVisibility(View.GONE);
        } else {
            try {
                // Evaluation errors are ignored, so the preview simply stays blank at first.
                testResult.setText(TemplateProcessor.evaluateTemplate(templateString.getText().toString(), book, ""));
            } catch (Throwable e) {
            }
        }
        templateString.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                        testResult.setText(TemplateProcessor.evaluateTemplate(templateString.getText().toString(), book, ""));
                } catch (Throwable e) {
                }
            }
        });
        alert.setView(dialogView);
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The text is written only on Save; closing by any other route keeps the stored
                // template.
                AppSettings.setCCFileTemplate(context, templateString.getText().toString());
            }
        });
        alert.setNeutralButton(R.string.faq, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uriUrl = Uri.parse("http://faq.example/index.php?solution_id=1067");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                // If no app can handle the view intent, a toast is shown instead of failing.
                try {
                    context.startActivity(launchBrowser);
                } catch (Throwable e) {
                    Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.show();
    }


}
