/*
 * Keeps a stack of browsing states, each holding a display mode, a category, its value and a
 * first-letter index position. The stack is static, so all instances share it. Setters change only
 * the top state and then write the whole stack as JSON into the group-by setting. initializeState
 * reads that setting back. pushStack copies the top state so a later change can be undone with
 * popStack, which never removes the last entry.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;

import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Book selection manager.  There is only ever one display mode at a time but we push the previous one on to a stack in case the user wants
 * to go back.  We push with pushStack() and pop with popStack()
 */
public class StateManager {

    // Current and previous display modes saved here.
    private static Stack<State> stack = new Stack<>();
	
	/**
	 * The first instance seeds one default state, so peek in the getters and setters finds an
	 * entry.
	 */
	public StateManager() {
		super();
		if(stack.size() == 0) {
		    stack.push(new State());
        }
	}
	
	/**
	 * Each setter writes to the top state only and then persists the whole stack, so the change is
	 * stored immediately.
	 */
	public void setCurrentDisplayMode(Context context, int displayMode) {
		stack.peek().currentDisplayMode = displayMode;
        saveState(context);
	}
	
	public int getCurrentDisplayMode () {
		return stack.peek().currentDisplayMode;
	}
	
	public void setCurrentCategory(Context context, String category) {
	    stack.peek().currentCategory = category;
	    saveState(context);
    }

    public String getCurrentCategory() {
	    return stack.peek().currentCategory;
    }

	public void setCurrentCategoryValue(Context context, String categoryValue) {
	    stack.peek().currentCategoryValue = categoryValue;
        saveState(context);
    }

    public String getCurrentCategoryValue() {
	    return stack.peek().currentCategoryValue;
    }

	/**
	 * All three values are written before a single save, so they are stored together.
	 */
	public void setCurrentCategoryFirstLetter(Context context, String firstLetter, int positionInIndex, int offsetInIndex) {
	    stack.peek().currentCategoryFirstLetter = firstLetter;
        stack.peek().currentCategoryFirstLetterPosition = positionInIndex;
        stack.peek().currentCategoryFirstLetterOffset = offsetInIndex;
        saveState(context);
    }

    public String getCurrentCategoryFirstLetter() {
	    return stack.peek().currentCategoryFirstLetter;
    }

    public int getCurrentCategoryFirstLetterOffset() {
	    return stack.peek().currentCategoryFirstLetterOffset;
    }

    public int getCurrentCategoryFirstLetterPosition() {
	    return stack.peek().currentCategoryFirstLetterPosition;
    }

    /**
     * Only the mode and category are cleared; the category value and first-letter fields keep
     * their previous values.
     */
    public void resetCurrentDisplayMode(Context context) {
		stack.peek().currentDisplayMode = 0;
        stack.peek().currentCategory = "";
        saveState(context);
	}

    /**
     * Save list into JSON serialized string
     *
     * @return String representing the JSON version of the datastructure
     */
    private String toJSONString() {
        // Each state becomes one JSON object at its stack index, bottom first, so a restore that
        // pushes in array order rebuilds the same order.
        JSONArray stateArray = new JSONArray();
        for (int index = 0; index < stack.size(); index++) {
            JSONObject stateAsJSON = new JSONObject();
            try {
                State state = stack.get(index);
                stateAsJSON.put("currentDisplayMode", state.currentDisplayMode);
                stateAsJSON.put("currentCategory", state.currentCategory);
                stateAsJSON.put("currentCategoryValue", state.currentCategoryValue);
                stateAsJSON.put("currentCategoryFirstLetter", state.currentCategoryFirstLetter);
                // The first-letter position and offset are not written, so a restored state has
                // both at 0.
                stateAsJSON.put("currentDisplayOffset", state.currentDisplayOffset);
                stateArray.put(index, stateAsJSON);
            } catch (JSONException e) {
                Data.l("JSON error", e);
            }
        }
        return stateArray.toString();
    }

    /**
     * Restore list from a JSON serialized string
     *
     * @param   jsonString  serialized list
     * @return  true on success, false otherwise
     */
    private boolean fromJSONString(String jsonString) {
        // With no stored setting, false is returned and the caller installs a single default
        // state.
        if (jsonString == null) {
            return false;
        }
        try {
            // The stack is cleared before parsing, so a failure partway leaves it partly filled;
            // setStateFromJson then replaces it.
            stack.clear();
            JSONArray stateArray = new JSONArray(jsonString);
            for (int index = 0; index < stateArray.length(); index++) {
                JSONObject stateObject = stateArray.getJSONObject(index);
                State state = new State();
                // optInt and optString return 0 and "" for missing keys; a category stored as null
                // is omitted by put and comes back as "".
                state.currentDisplayMode = stateObject.optInt("currentDisplayMode");
                state.currentCategory = stateObject.optString("currentCategory");
                state.currentCategoryValue = stateObject.optString("currentCategoryValue");
                state.currentCategoryFirstLetter = stateObject.optString("currentCategoryFirstLetter");
                state.currentDisplayOffset = stateObject.optInt("currentDisplayOffset");
                stack.push(state);
            }
            return true;
        } catch (JSONException e) {
            return false;
        } catch (Exception e) {
            Data.l("Other exception", e);
        }
        return false;
    }

    public synchronized void initializeState(Context context) {
        String jsonString = AppSettings.getGroupBy(context);
        setStateFromJson(jsonString);
    }

    /**
     * If parsing fails, the stack is reset to one state with mode 0 and a null category.
     */
    public synchronized void setStateFromJson(String jsonString) {
        if (!fromJSONString(jsonString)) {
            stack.clear();
            stack.push(new State());
            stack.peek().currentDisplayMode = 0;
            stack.peek().currentCategory = null;
        }
    }

    /**
     * The new top is a field-by-field copy, so later setters change it without touching the saved
     * previous state. Nothing is persisted until the next setter or pop.
     */
    public void pushStack() {
	    stack.push(new State(stack.peek()));
    }

    /**
     * The bottom state is never popped, so the stack is never left empty; the result is saved even
     * when nothing was popped.
     */
    public void popStack(Context context) {
	    if(stack.size() > 1) {
	        stack.pop();
        }
        saveState(context);
    }

    /**
     * The cleared stack is not persisted here; the stored setting changes on the next save.
     */
    public void clearStack() {
        stack.clear();
        stack.push(new State());
    }

    public boolean stackAtBottom() {
	    return stack.size() == 1;
    }

    public int stackDepth() {
	    return stack.size();
    }

    public synchronized String getStateAsJson() {
	    return toJSONString();
    }

    private synchronized void saveState(Context activity) {
        AppSettings.setGroupBy(activity, toJSONString());
    }

    /**
     * Inner, non-static class holding one browsing state; every field starts at 0 or null.
     */
    private class State {
        private int currentDisplayMode;
        private String currentCategory;
        private String currentCategoryValue;
        private String currentCategoryFirstLetter;
        private int currentDisplayOffset;
        private int currentCategoryFirstLetterPosition;
        private int currentCategoryFirstLetterOffset;

        public State() {
        }

        public State(State copy) {
            this.currentCategory = copy.currentCategory;
            this.currentDisplayMode = copy.currentDisplayMode;
            this.currentCategoryValue = copy.currentCategoryValue;
            this.currentDisplayOffset = copy.currentDisplayOffset;
            this.currentCategoryFirstLetter = copy.currentCategoryFirstLetter;
            this.currentCategoryFirstLetterPosition = copy.currentCategoryFirstLetterPosition;
            this.currentCategoryFirstLetterOffset = copy.currentCategoryFirstLetterOffset;
        }
    }


}
