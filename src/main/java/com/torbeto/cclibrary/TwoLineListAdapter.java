/*
 * Draws each TwoLine entry as a row in MainActivity's list. A row is indented by level, optionally
 * trimmed of a shared hierarchical prefix, decorated with book counts or an autosort note, marked
 * with a back indicator and highlighted when selected. Clicks and long clicks pass the row's
 * position, stored as a view tag, back to MainActivity. Dots in the label are turned into tabs
 * before layout, and a layout listener then rebuilds the text line by line as wrapped and puts the
 * dots back.
 */
package com.torbeto.cclibrary;

import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.ArrayList;

public class TwoLineListAdapter extends CustomBaseAdapter<ArrayList<TwoLine>>
{
  private MainActivity activity;
  private double fontSizeLine1;
  private int levelPadding;
  private boolean showCounts;
  String autosortBy;
  private boolean isHierarchical;

  TwoLineListAdapter(MainActivity a, boolean isHierarchical)
  {
    super(a);
    items = new ArrayList<TwoLine>();
    activity = a;
    fontSizeLine1 = AppSettings.getFontSize(a, 0);
    levelPadding = (int)a.getResources().getDimension(R.dimen.twoLineLevelPadding);
    showCounts = AppSettings.getShowCountInfoInGroupPane(a);
    autosortBy = a.getString(R.string.autosortBy);
    this.isHierarchical = isHierarchical;
  }
  @Override
  public int getRealCount()
  {
    return items.size();
  }
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A new row is inflated on every call and convertView is not reused, so each row gets fresh
    // listeners and a fresh Holder.
    View row = inflater.inflate(R.layout.two_line_list_row, null);
    row.setOnClickListener(listClick);
    row.setOnLongClickListener(longClick);
    Holder holder = new Holder(row);
    FontSizeControl.setFontSize(holder.text1, fontSizeLine1);
    FontSizeControl.setFontSize(holder.backIndicator, fontSizeLine1);
    // View.OnLayoutChangeListener exists only from API 11, so on older versions the tabs stay in
    // the shown text.
    if(Build.VERSION.SDK_INT>=11)
    {
      View.OnLayoutChangeListener listener = new TLOnGlobalLayoutListener(holder.text1);
      holder.text1.addOnLayoutChangeListener(listener);
    }
    // set a touch listener to simulate press of a button
    holder.layout.setOnTouchListener(new View.OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        int action = event.getAction();
        switch(action)
        {
        case MotionEvent.ACTION_DOWN:
          // A pressed row gets a temporary highlight. Up or cancel restores the colour stored in
          // the holder, which is the selected colour for selected rows.
          holder.layout.setBackgroundColor(0x6639A9CF);
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          holder.layout.setBackgroundColor(holder.backgroundColor);
        }
        // Returning false does not consume the touch, which leaves it for normal click handling.
        return false;
      }
    });
    row.setTag(R.id.position, position);
    TwoLine tl = items.get(position);
    String s = tl.getPrimaryLine();
    // shorten hierarchical strings if requested
    if(this.isHierarchical && position>0)
    {
      // Every later item loses its first N characters, where N is the length of item 0's primary
      // line minus one. A later line shorter than N would throw.
      int prefixLength = items.get(0).getPrimaryLine().length() - 1;
      s = s.substring(prefixLength);
    }
    if(this.showCounts && tl.getBookCount()>0)
    {
      // With a count of 3 and no category string, "Tolkien" becomes "Tolkien [3 X]", where X is
      // activity.bookOrBooks(3).
      if(tl.getCountInCategoryString()!=null)
        s = Data.formatString("%s [%s, %d %s]", s, tl.getCountInCategoryString(),
            tl.getBookCount(), activity.bookOrBooks(tl.getBookCount()));
      else
      s = Data.formatString("%s [%d %s]", s, tl.getBookCount(),
          activity.bookOrBooks(tl.getBookCount()));
    }
    else if(tl.getTopLevelSortSpec()!=null)
    {
      s += " " + Data.formatString(autosortBy, tl.getTopLevelSortSpec());
    }
    s = s.replace(".", "\t");
    // The indent grows by one padding step per level and starts at one step, so level 2 gives
    // three times levelPadding.
    holder.text1.setPadding(levelPadding + tl.getLevel() * levelPadding, 0, 0, 0);
    holder.text1.setText(s);
    if(tl.getIsBack())
      holder.backIndicator.setText("<");
    else
      holder.backIndicator.setText("");
    if(tl.getIsSelected())
    {
      holder.backgroundColor = 0x66DEA221;
      holder.layout.setBackgroundColor(holder.backgroundColor);
    }
    else
    {
      holder.backgroundColor = 0x00000000;
      holder.layout.setBackgroundColor(0x00000000);
    }
    return row;
  }
  private View.OnClickListener listClick = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      // The position comes from the tag set in getView.
      activity.onListItemClick((Integer)v.getTag(R.id.position));
    }
  };
  private View.OnLongClickListener longClick = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v)
    {
      activity.onTwoLineListItemLongClick((Integer)v.getTag(R.id.position));
      return true;
    }
  };
  class TLOnGlobalLayoutListener implements View.OnLayoutChangeListener
  {
    TextView tv;
    public TLOnGlobalLayoutListener(TextView tv2)
    {
      tv = tv2;
    }
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
        int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
      // The rebuilt text contains no tabs, so this check keeps the next layout change from
      // rebuilding it again.
      if(tv.getText().toString().contains("\t"))
      {
        // Each wrapped line is cut out using the layout's line start and end offsets. The line
        // breaks chosen while the text held tabs are thus fixed as explicit newlines.
        String[] sa = new String[tv.getLineCount()];
        for(int i=0; i<tv.getLineCount(); i++)
        {
          int j = tv.getLayout().getLineStart(i);
          int k = tv.getLayout().getLineEnd(i);
          String s = tv.getText().subSequence(j, k).toString();
          s = s.replace("\t", ".");
          sa[i] = s;
        }
        tv.setText(TextUtils.join("\n", sa));
      }
    }
  }
  class Holder
  {
    TextView text1, backIndicator;
    LinearLayout layout;
    int backgroundColor;
    Holder(View view)
    {
      layout = (LinearLayout)view.findViewById(R.id.tlLayout);
      text1 = (TextView)view.findViewById(R.id.rowText1);
      backIndicator = (TextView)view.findViewById(R.id.tlRowTapIndicator);
      view.setTag(R.id.holder, this);
    }
  }
}
