package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.widget.Toast;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.CollectionSorter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HierarchicalFieldDialog
{
  /**
   * Needs library info saved from a connection. If the map is empty, a toast is shown and no
   * dialog opens.
   */
  public static void specifyItemsForBox(Context context)
  {
    // make sure we are connected
    LinkedHashMap<String, String> libraryInfoHtml = AppSettings.getLibraryInfo(context);
    if (libraryInfoHtml.size() == 0) 
    {
      Toast.makeText(context, R.string.mustConnectBeforeColumnsMessage, Toast.LENGTH_LONG).show();
      return;
    }

    // gets ALL values that match "the type", which is a composite or text type
    ItemSelectorDialogListManager.ItemSelectorDialogHelpers helpers = new HierarchicalFieldDialoggHelpers(context);
    ItemSelectorDialogListManager dialogListMgr = new ItemSelectorDialogListManager();
    dialogListMgr.showLineItemsSelectionDialog(context, helpers, false, false, true, false, 
      R.string.hierarchicalGroupsTitle, R.string.hierarchicalGroupsTitle, R.string.hierarchicalGroupsDialogHelp);
  }  

  private static class HierarchicalFieldDialoggHelpers implements ItemSelectorDialogListManager.ItemSelectorDialogHelpers
  {
    private Context context;
    
    public HierarchicalFieldDialoggHelpers(Context c)
    {
      context = c;
    }
    
    /**
     * Any failure gives an empty object. A later getBoolean("is_custom") on that object throws a
     * JSONException, which ends the scan of that library.
     */
    private JSONObject getJSONObject(String name, JSONObject obj)
    {
      try 
      { 
        return obj.getJSONObject(name);
      }
      catch (Throwable e)
      {
        return new JSONObject();
      }
    }
    
    /**
     * itemNames maps the display string to the field key. Only keys already among the selected
     * group keys are offered.
     */
    @Override
    public void loadItemSelectorDialogArrays(ArrayList<String> keys, ArrayList<String> values, LinkedHashMap<String, String> valueToDisplayKey)
    {
      // set up "allowed", which is those permitted as current columns
      HashSet<String> allowedForDisplay = new HashSet<String>(AppSettings.getSelectedGroupKeys(context));
      // get the keys for the dialog from the libraries connected to.
      LinkedHashMap<String, String> itemNames = new LinkedHashMap<String, String>();

      // start with tags and series
      if (allowedForDisplay.contains("tags"))
        itemNames.put(context.getString(R.string.tagPlural) + " (tags)", "tags");

      if (allowedForDisplay.contains("series"))
        itemNames.put(context.getString(R.string.seriesPlural) + " (series)", "series");

      // get the custom columns for each library
      LinkedHashMap<String, String> libraryInfoHtml = AppSettings.getLibraryInfo(context);
      Set<String> libraryKeys = libraryInfoHtml.keySet();

      // now get the internal names of all those columns that are text; this includes enumerations
      for (String libName : libraryKeys)
      {
        // Library entries whose names start with "*" carry no column info here and are skipped.
        if (libName.startsWith("*"))
          continue;
        
        try
        {
          JSONObject json = new JSONObject(libraryInfoHtml.get(libName));
          Iterator<String> fields = json.keys();
          while (fields.hasNext())
          {
            String fieldKey = fields.next();
            JSONObject fieldObj = getJSONObject(fieldKey, json);
            // A field with no "name" is labelled with the library name.
            String fieldName = fieldObj.optString("name", libName);
            if (! fieldObj.getBoolean("is_custom"))
              continue;

            String dataType = fieldObj.optString("datatype", "unknown");
            if ((dataType.equals("text") || dataType.equals("enumeration") || dataType.equals("composite")) && allowedForDisplay.contains(fieldKey))
              itemNames.put(fieldName + " (" + fieldKey + ")", fieldKey);
          }
        }
        catch (JSONException e)
        {
          Data.l("JSON Exception in loadItemSelectorDialogArrays", e);
        }
      }
      
      // now restore the existing values into the keys array
      ArrayList<String> currentList = AppSettings.getHierarchicalGroups(context);
      // Saved groups are restored as they are, without being checked against the fields found
      // above.
      for (String one : currentList)
        keys.add(one);
      
      // have the keys, get the values from the map
      // convert to a list so we can sort it
      ArrayList<String> itemList = new ArrayList<String>();
      itemList.addAll(itemNames.keySet());
      // Entries are offered in the order of their sorted display strings.
      CollectionSorter.sortList(itemList);
      for (String key : itemList)
      {
        // NOTE NOTE NOTE: 
        //  For this particular dialog, the key is the field and the value is the display string,
        //      which reverses the original purpose. I'm leaving the "value" name as it is originally, though.
        valueToDisplayKey.put(itemNames.get(key), key);
        values.add(itemNames.get(key));
      }
    }

    /**
     * The comparison is between sets, so reordering alone neither saves nor starts the category
     * update.
     */
    @Override
    public void saveItemSelectorDialogArrays(ArrayList<String> keys, ArrayList<String> values, ArrayList<String> displayItems)
    {
      // This save routine assumes that only those keys that were enabled in loadItemSelectorDialogArray are returned.
      if (! AppSettings.getHierarchicalGroupsAsSet(context).equals(new HashSet<String>(keys)))
      {
        AppSettings.setHierarchicalGroups(context, keys);
        MainActivityDialogs.showExpandingCategoriesUpdatingDialog(context, true, false);
      }
    }
  }
}
