/*
 * Adapter that lists books that could not be moved, one row per MoveResult, showing its path and a
 * readable reason. Rows are reused through a Holder stored as a view tag, so each row's two
 * TextViews are looked up once.
 */
package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.Books.MoveResult;

import java.util.ArrayList;

/**
 * Reads directly from the list it was given, so the caller must not change that list while it is
 * shown.
 */
public class ConflictsAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
    private ArrayList<MoveResult> data;
    private String reasonLabel;

    ConflictsAdapter(Context context, ArrayList<MoveResult> data)
    {
        inflater = LayoutInflater.from(context);
        this.data = data;
        // Label is built once with a trailing space and put in front of each reason.
        this.reasonLabel = context.getString(R.string.reason) + " ";
    }
    
    public int getCount()
    {
        return data.size();
    }
    
    public Object getItem(int position)
    {
        return data.get(position);
    }
    
    public long getItemId(int position)
    {
        // Uses the row position as the ID, since MoveResult supplies no ID here.
        return position;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        
        // A new row is inflated and gets a Holder only when there is no view to reuse; a reused
        // view already carries its Holder under R.id.holder.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.file_conflict_dialog_row, null);
            holder = new Holder(convertView);
        }
        else
        {
            holder = (Holder) convertView.getTag(R.id.holder);
        }

        MoveResult result = data.get(position);

        holder.name.setText(result.getLpath());
        holder.reason.setText(reasonLabel + result.getProblemUserReadable());
        
        return convertView;
    }
    
    /**
     * Keeps the two TextViews of a row; its constructor saves itself on the view under
     * R.id.holder, which getView reads back when the row is reused.
     */
    class Holder
    {
        TextView name;
        TextView reason;
        
        Holder(View view)
        {
            this.name = (TextView) view.findViewById( R.id.conflictBookName );
            this.reason = (TextView) view.findViewById( R.id.conflictReason );
            view.setTag( R.id.holder, this );
        }
    }
}
