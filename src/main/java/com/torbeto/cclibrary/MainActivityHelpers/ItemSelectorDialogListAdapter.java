/*
 * Backs a checkable list in a selector dialog, where each row shows an item's name in a CheckBox,
 * a marker visible for items not in the book, and optional up/down buttons. Click handlers edit
 * the items list in place by flipping enabled flags or moving entries, then call
 * notifyDataSetChanged so getView redraws in the new order. Each row view stores its Holder and
 * current position as tags, so a recycled row's listeners act on whatever item it now shows.
 * Callers read the result back through getData.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;

import java.util.ArrayList;

public class ItemSelectorDialogListAdapter extends BaseAdapter
{
  /**
   * Replaced by setData; handlers change this list directly, so the list the caller passed in sees
   * every toggle and move.
   */
  private ArrayList<ItemSelectorDialogListItem> items = new ArrayList<ItemSelectorDialogListItem>();
  
  /**
   * Fixed at construction: whether rows get working move buttons, and whether checking one item
   * clears all others.
   */
  private boolean showUpDownButtons;
  private boolean actLikeRadioButtons;
  private LayoutInflater inflater;
  private Context context;
  
  public ItemSelectorDialogListAdapter(Context c, boolean reorder, boolean radio)
  {
    super();
    
    inflater = LayoutInflater.from(c);
    showUpDownButtons = reorder;
    actLikeRadioButtons = radio;
    context = c;
  }
  
  @Override
  public int getCount() { return items.size(); }

  @Override
  public Object getItem(int position) { return items.get(position); }

  /**
   * Keeps a reference to the given list rather than a copy.
   */
  public void setData(ArrayList<ItemSelectorDialogListItem> list) 
  { 
    items = list;
    notifyDataSetChanged();
  }

  public ArrayList<ItemSelectorDialogListItem> getData() { return items; }
  
  // This is a checked list with (optional) move buttons.
  
  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    Holder holder;
    View row = convertView;
    if (convertView == null) 
    {
      // A new row gets a Holder that wires its listeners once and stores itself under R.id.holder,
      // and recycled rows reuse it.
      row = inflater.inflate(R.layout.item_selector_dialog_list_row, null);
      holder = new Holder(row);
    }
    else
      holder = (Holder)row.getTag(R.id.holder);
    
    ItemSelectorDialogListItem rowdata = items.get(position);
    holder.checkbox.setChecked(rowdata.isEnabled());
    holder.checkbox.setText(rowdata.getDisplayName());
    if (rowdata.isInBook())
      holder.redX.setVisibility(View.GONE);
    else
      holder.redX.setVisibility(View.VISIBLE);
    // Refreshed on every bind so listeners, attached only when the Holder was built, find the item
    // this row shows now.
    row.setTag(R.id.position, Integer.valueOf(position));
    
    return row;
  }
  
  class Holder
  {
    CheckBox checkbox;
    View upButton;
    View downButton;
    View redX;
    
    public Holder(final View row)
    {
      checkbox = (CheckBox)row.findViewById(R.id.bds_item);
      Data.setCheckboxTextColor(context, checkbox);
      upButton = row.findViewById(R.id.bds_upButton);
      downButton = row.findViewById(R.id.bds_downButton);
      redX = row.findViewById(R.id.bds_redX);
      
      checkbox.setOnClickListener(new View.OnClickListener()
      {                                                                 
        @Override
        public void onClick(View v)
        {
          ArrayList<ItemSelectorDialogListItem> list = getData();
          
          // acting like radio buttons: clear all the others first
          if (actLikeRadioButtons)
          {
            // Radio mode clears every item before setting the clicked one from its checkbox, so at
            // most one stays enabled; unchecking leaves none.
            for (ItemSelectorDialogListItem thisone : list)
              thisone.setEnabled(false);
          }

          int position = (Integer)row.getTag(R.id.position);        
          ItemSelectorDialogListItem rowdata = list.get(position);
          rowdata.setEnabled(((CheckBox)v).isChecked());
          ItemSelectorDialogListAdapter.this.notifyDataSetChanged();
        }
      });
        
      if (showUpDownButtons)
      {
        upButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            int position = (Integer)row.getTag(R.id.position);
            // The top row cannot move up; a move is a remove followed by an insert one slot
            // higher.
            if (position > 0)
            {
              ArrayList<ItemSelectorDialogListItem> list = getData();
              ItemSelectorDialogListItem item = list.get(position);
              list.remove(position);
              list.add(position-1, item);
              ItemSelectorDialogListAdapter.this.notifyDataSetChanged();
            }
          }
        });
        
        upButton.setOnLongClickListener(new View.OnLongClickListener()
        {
          @Override
          public boolean onLongClick(View v)
          {
            int position = (Integer)row.getTag(R.id.position);
            // Up to five single steps that stop at index 0, e.g. from position 3 the item moves
            // three places to 0.
            for (int i = 0; i < 5; i++) // move up 5 tries
            {
              if (position > 0)
              {
                ArrayList<ItemSelectorDialogListItem> list = getData();
                ItemSelectorDialogListItem item = list.get(position);
                list.remove(position);
                list.add(position-1, item);
                position--;
              }
            }
            ItemSelectorDialogListAdapter.this.notifyDataSetChanged();
            return true;
          }
        });
        
        downButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            int position = (Integer)row.getTag(R.id.position);
            ArrayList<ItemSelectorDialogListItem> list = getData();
            // The last row cannot move down.
            if (position < (list.size() - 1))
            {
              ItemSelectorDialogListItem item = list.get(position);
              list.remove(position);
              list.add(position+1, item);
              ItemSelectorDialogListAdapter.this.notifyDataSetChanged();
            }
          }
        });
  
        downButton.setOnLongClickListener(new View.OnLongClickListener()
        {
          @Override
          public boolean onLongClick(View v)
          {
            int position = (Integer)row.getTag(R.id.position);
            // Same five-step loop downward, bounded by the last index.
            for (int i = 0; i < 5; i++) // move down 5 tries
            {
              if (position < (items.size() - 1))
              {
                ItemSelectorDialogListItem item = items.get(position);
                items.remove(position);
                items.add(position+1, item);
                position++;
              }
            }
            ItemSelectorDialogListAdapter.this.notifyDataSetChanged();
            return true;
          }
        });
      }
      else
      {
        // Without reordering the buttons are hidden and get no listeners.
        upButton.setVisibility(View.GONE);
        downButton.setVisibility(View.GONE);
      }

      row.setTag(R.id.holder, this);
    }
  }
  
  @Override
  public long getItemId(int position) 
  { 
    // Positions double as ids, so an item's id changes when it is moved.
    return position; 
  }
}
