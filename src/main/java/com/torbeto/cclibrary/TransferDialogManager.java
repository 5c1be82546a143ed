/*
 * Builds and updates a non-cancelable progress dialog for book transfers with a calibre library.
 * It has a primary bar for the book count and a secondary bar for progress within one book. The
 * show and update methods return Runnables, so the view changes happen whenever the caller runs
 * them. showTransferDialog or showSendDialog must run before updateDialog, because they create the
 * dialog and set the view fields that updateDialog uses.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;

import static com.torbeto.cclibrary.Data.getBuilder;
import static com.torbeto.cclibrary.Data.l;

/**
 *
 * This class handles the dialog that shows the status of a transfer.
 */

public class TransferDialogManager{
    private ProgressBar primaryBar;
    private TextView primaryTitle;
    private ProgressBar secondaryBar;
    private TextView secondaryTitle;
    /**
     * Set by showTransferDialog to the localized "sending" or "receiving" word; setBookTitle puts
     * it in front of the book title.
     */
    private String sendReceiveWord;
    private AlertDialog dialog;

    /**
     * Reuses a dialog that is already showing and only resets its bars and text, so repeated calls
     * during one transfer do not stack dialogs. thisBook out of totalBooks drives the primary bar,
     * and length is the maximum for the secondary bar.
     */
    public Runnable showTransferDialog(final Context context,final int thisBook,final int totalBooks, final int length,final String title,final boolean sending){
        return new Runnable() {
            @Override
            public void run() {
                if (dialog==null || !dialog.isShowing()) {
                    createBookTransferDialog(context);
                }
                String txt;
                if (sending){
                    txt=context.getString(R.string.sendingBookInformationToCalibre);
                    sendReceiveWord = context.getString(R.string.sending);
                } else {
                    txt=context.getString(R.string.receivingBooksFromCalibre);
                    sendReceiveWord = context.getString(R.string.receiving);
                }
                primaryTitle.setText(txt);
                setIndeterminate(false);
                setSecondaryVisible(true);
                primaryBar.setMax(totalBooks);
                primaryBar.setProgress(thisBook);
                // The secondary bar restarts at 0 for each new book.
                secondaryBar.setProgress(0);
                secondaryBar.setMax(length);
                try{
                    if (!dialog.isShowing())dialog.show();
                } catch (Throwable e) {
                    l("Exception trying to show receiveDialog",e);
                }
                setBookTitle(title);
            }
        };
    }
    public Runnable showSendDialog(final Context context){
        return new Runnable() {
            @Override
            public void run() {
                if (dialog!=null && dialog.isShowing()) {
                    return;
                }
                createBookTransferDialog(context);
                primaryTitle.setText(R.string.sendingBookToCalibre);
                setIndeterminate(true);
                setSecondaryVisible(false);
                try{
                    dialog.show();
                } catch (Throwable e) {
                    l("Exception trying to show sendDialog",e);
                }

            }
        };
    }
    /**
     * Needs a dialog created earlier. A thisBook of 0 or less leaves the primary bar as it is and
     * changes only the title and the secondary position.
     */
    public Runnable updateDialog(final String title,final int thisBook,final int position){
        return new Runnable() {
            @Override
            public void run() {
                setBookTitle(title);
                if (thisBook>0) primaryBar.setProgress(thisBook);
                secondaryBar.setProgress(position);
            }
        };
    }

    /**
     * Example: with "Sending" and the title "Dune", the text becomes Sending "Dune":. A null title
     * keeps the current text.
     */
    private void setBookTitle(String title){
        if (title!=null) {
            secondaryTitle.setText( sendReceiveWord+" \""+title+"\":");
        }
    }
    public void dismissDialog(){
        if (dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    /**
     * Always creates a new dialog and points the four view fields at the new layout. The dialog
     * cannot be cancelled, so only dismissDialog closes it.
     */
    private void createBookTransferDialog(Context context){
        final AlertDialog.Builder builder = getBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.multi_bar_dialog, null); // no parent: the view is set on the builder
        builder.setView(dialogView);
        builder.create();
        primaryBar = (ProgressBar)dialogView.findViewById(R.id.mbdPrimaryBar);
        secondaryBar= (ProgressBar)dialogView.findViewById(R.id.mbdSecondaryBar);
        primaryTitle = (TextView) dialogView.findViewById(R.id.mbdPrimaryTitle);
        secondaryTitle= (TextView)dialogView.findViewById(R.id.mbdSecondaryTitle);
        dialog=builder.create();
        dialog.setTitle(R.string.syncingWithCalibre);
        dialog.setCancelable(false);
    }

    public void setIndeterminate(boolean indeterminate){
        primaryBar.setIndeterminate(indeterminate);
        secondaryBar.setIndeterminate(indeterminate);
    }

    public void setSecondaryVisible(boolean show){
        // INVISIBLE hides the secondary bar and title but keeps their space in the layout.
        int v= show?View.VISIBLE:View.INVISIBLE;
        secondaryBar.setVisibility(v);
        secondaryTitle.setVisibility(v);
    }


}
