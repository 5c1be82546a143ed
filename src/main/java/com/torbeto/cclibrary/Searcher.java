/*
 * Searches books on a background task with a progress dialog, then hands the matches to the cloud
 * or local metadata manager. A word-only search goes whole to that manager. Otherwise the query is
 * parsed by recursive descent into a tree of AND, OR and NOT nodes over leaves. A daemon thread
 * then feeds each book and its metadata through a three-slot queue, and the task resets the
 * leaves, matches them against that book's searchable columns and evaluates the tree. A static
 * instance lets onResume and onPause swap the Activity the task reports to.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Cloud.CalibreDbManager;
import com.torbeto.cclibrary.Cloud.CloudActivity;
import com.torbeto.cclibrary.Cloud.CloudBookList;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookBase;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Searcher extends AsyncTask<String, Integer, BookList>
{
	/**
	 * The search in progress: search replaces it, and onPostExecute and onCancelled clear it.
	 */
	private static Searcher instance;
	private Activity context;
	private ProgressDialog dialog;
	private String errorMessage;
	private boolean wordsOnly;
	private String queryString;
	
	final private int AND_TOKEN = 1;
	final private int OR_TOKEN = 2;
	final private int NOT_TOKEN = 3;
	final private int VALUE_TOKEN = 4;
	final private int EOF_TOKEN = 5;
	final private int LPAREN_TOKEN = 6;
	final private int RPAREN_TOKEN = 7;
	
	private Searcher(Activity context, String query, boolean wordsOnly)
	{
		this.context = context;
		this.wordsOnly = wordsOnly;
		queryString = query;
	}
	
	public static void onResume(Activity context)
	{
		if (instance != null)
		{
			instance.context = context;
		}
	}
	
	/**
	 * Drops the Activity and dialog while paused; onProgressUpdate rebuilds the dialog once
	 * onResume has supplied a new Activity.
	 */
	public static void onPause()
	{
		if (instance != null)
		{
			instance.context = null;
			instance.dialog = null;
		}
	}
	
	public static void search(Activity context, String query, boolean wordsOnly)
	{
		instance = new Searcher(context, query, wordsOnly);
		instance.execute(query);
	}
	
	protected void onPreExecute()
	{
		createDialog();
	}
	
	private void createDialog()
	{
		if (context == null)
			return;
		dialog = Data.getProgressDialog(context, R.string.searcherProgressTitle);
		dialog.setMessage(Data.formatString(context.getString(R.string.searcherProgressMessage), 0));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(false);
		dialog.setButton
			(
			ProgressDialog.BUTTON_NEGATIVE,
			context.getString(android.R.string.cancel),
			new DialogInterface.OnClickListener()
				{ 
					public void onClick(DialogInterface dialog, int which)
						{
							// cancel(true) interrupts the background thread, so a blocked take on
							// the queue throws and doInBackground stops the feeder and returns
							// null.
							cancel(true);
						}
				}
			);
		dialog.show();
	}
	
	/**
	 * Created with capacity three in doInBackground, so the feeder blocks once three books wait
	 * and fetches metadata only slightly ahead of matching.
	 */
	ArrayBlockingQueue<BookQueueEntry> bookQueue;
	
	protected BookList doInBackground(String... query)
	{
		Query q = new Query(query[0]);
		// An empty query and a parse error both leave no tree. errorMessage then holds either an
		// empty string or the parse error, which onPostExecute shows as a toast.
		if (q.isEmpty())
		{
			Data.l(errorMessage);
			return null;
		}
		
		BookList allBooks;
		BookList retval;
		// Which store is searched follows the Activity held at the moment the background work
		// starts.
		if (context instanceof CloudActivity)
		{
			try
			{
				Data.l("doing cloud search");
				retval = new CloudBookList();
				CalibreDbManager cDbm = CalibreDbManager.getInstance();
				if (wordsOnly)
					return cDbm.doSimpleSearch(query[0]);
				allBooks = cDbm.getAllBooks();
			}
			catch (Throwable t)
			{
				Data.l("cloud searchable", t);
				return null;
			}
		}
		else
		{
			retval = new BookList();
			MetadataManager mDbm = MetadataManager.getInstance();
			if (wordsOnly)
				return mDbm.doSimpleSearch(query[0]);
			allBooks = mDbm.getAllBooksAsBookList(false);
		}
		
		bookQueue = new ArrayBlockingQueue<BookQueueEntry>(3);
		
		BookGetter getter = new BookGetter(allBooks);
		getter.setDaemon(true);
		getter.start();
		Data.l("starting search");
		
		int count = 0;
		Book book;
		
		while (true)
		{
			JSONObject metadata;
			try
			{
				BookQueueEntry bqe = bookQueue.take();
				book = bqe.book;
				metadata = bqe.metadata;
			}
			catch (Throwable t)
			{
				getter.interrupt();
				return null;
			}
			// The feeder's end marker: a book with key -1, sent after the last book or after a
			// read failure, but not after an interrupt.
			if (book.getPriKey() < 0)
			{
				Data.l("ending search");
				return retval;
			}
			// Resets every leaf to false and pending before each book, so no result carries over
			// from the previous book.
			q.prepare();
			
			try
			{
				q.evalFields(book);
			}
			catch (Throwable t)
			{
				Data.l("search exception", t);
				String title;
				try
				{
					title = book.getTitle();
				}
				catch (Throwable t2)
				{
					title = "Unknown";
				}
				errorMessage = "Book " + title + ": " + t.getMessage();
				return null;
			}
			
			try
			{
				if (q.evaluate())
					retval.add(book);
			}
			catch (Throwable t)
			{
				Data.l("search exception", t);
				String title;
				try
				{
					title = book.getTitle();
				}
				catch (Throwable t2)
				{
					title = "Unknown";
				}
				errorMessage = "Book " + title + ": " + t.getMessage();
				return null;
			}
			
			count++;
			// Reports at books 1, 11, 21 and so on. The three values are books checked, total
			// books and matches so far, which onProgressUpdate uses as progress, max and message.
			if (count % 10 == 1) // == 1 to make sure we get at least one
				publishProgress(count, allBooks.size(), retval.size());
			if (isCancelled())
			{
				getter.interrupt();
				return null;
			}
		}
	}
	
	class BookQueueEntry
	{
		public Book book;
		public JSONObject metadata;
		
		public BookQueueEntry(Book b, JSONObject md)
		{
			book = b;
			metadata = md;
		}
	}
	
	class BookGetter extends Thread
	{
		BookList books;
		
		public BookGetter(BookList books)
		{
			this.books = books;
		}
		
		public void run()
		{
			try
			{
				for (Book b : books)
				{
					// put blocks while the queue is full. An interrupt during that wait throws
					// InterruptedException and ends the thread without a marker, since the
					// consumer has already returned.
					bookQueue.put(new BookQueueEntry(b, b.getMetadata()));
					if (isInterrupted())
						break;
				}
				// a negative key marks the end of the books
				bookQueue.put(new BookQueueEntry(new Book(-1L), null));
			}
			catch (Throwable t)
			{
				if (!(t instanceof InterruptedException))
				{
					try
					{
						// On any other failure the marker is still sent, so the consumer's take
						// does not wait forever.
						bookQueue.put(new BookQueueEntry(new Book(-1L), null));
					}
					catch (Throwable t2)
					{}
				}
				return;
			}
		}
	}
	
	protected void onProgressUpdate(Integer... progress)
	{
		// After onPause drops the dialog, the next update rebuilds it if an Activity is held
		// again.
		if (dialog == null || !dialog.isShowing())
			createDialog();
		if (dialog != null)
		{
			dialog.setProgress(progress[0]);
			dialog.setMax(progress[1]);
			dialog.setMessage(Data.formatString(context.getString(R.string.searcherProgressMessage), progress[2]));
		}
	}
	
	protected void onCancelled(BookList result)
	{
		try
			{ dialog.dismiss(); }
		catch (Exception e)
			{}
		dialog = null;
		instance = null;
		context = null;
	}
	
	protected void onPostExecute(BookList result)
	{
		try
			{ dialog.dismiss(); }
		catch (Exception e)
			{}
			
		if (errorMessage != null && errorMessage.length() > 0)
		{
			try
			{
				// Duration 1 is Toast.LENGTH_LONG; the empty-result toast below uses 0,
				// LENGTH_SHORT.
				Toast.makeText(context, errorMessage, 1).show();
			}
			catch (Throwable t)
			{}
		}
		if (result != null)
		{
			try	// put something up even if something went wrong
			{
				if (result.size() == 0)
					Toast.makeText(context, Data.formatString(context.getString(R.string.searchMatchedNothing), queryString), 0).show();
				// A CloudBookList comes only from the cloud branch, so the held Activity is cast
				// to CloudActivity to show it.
				if (result instanceof CloudBookList)
				{
					CalibreDbManager cDbm = CalibreDbManager.getInstance();
					cDbm.setSearchResults((CloudBookList)result);
					((CloudActivity)context).showSearchResults();
				}
				else
				{
					MetadataManager mDbm = MetadataManager.getInstance();
					mDbm.setSearchResults(result);
					mDbm.notifyDbChange();
				}
			}
			catch (Throwable t)
			{
				// if something goes wrong, at least put up a message
				Data.l("Exception setting search results", t);
				Toast.makeText(CCApplication.getAppContext(), R.string.somethingHasGoneWrong, 1)
					.show();
			}
		}
		dialog = null;
		instance = null;
		context = null;
	}
	
	class Node
	{
		// nodeType is an AND, OR, NOT, or VALUE token
		private int nodeType;
		// AND and OR use left and right, NOT uses left only,
		// leaf is non-null if nodeType == VALUE_TOKEN
		private Node left, right;
		private Leaf leaf;
		
		public Node(int nt, Node l, Node r, Leaf lf)
		{
			nodeType = nt;
			left = l;
			right = r;
			leaf = lf;
		}
	}
	
	class Leaf
	{
		public String field; // null means search all fields
		public int matchType;
		public String test;
		public Boolean value; // null for "not tested"
		public Double testDouble;
		
		public static final int MATCH_CONTAINS = 0;
		public static final int MATCH_EQUALS = 1;
		public static final int MATCH_LESS_THAN = 2;
		public static final int MATCH_GREATER_THAN = 3;
		public static final int MATCH_LESS_THAN_OR_EQUALS = 4;
		public static final int MATCH_GREATER_THAN_OR_EQUALS = 5;
		public static final int MATCH_REGEXP = 6;
		
		private Pattern pattern;
		private String matchTypeString;
		
		/**
		 * A null operator means contains. factorRegexp only yields the six operators tested here.
		 */
		public Leaf(String field, String matchTypeString, String test)
		{
			this.field = field;
			this.matchTypeString = matchTypeString;
			if (matchTypeString == null)
				matchType = MATCH_CONTAINS;
			else if (matchTypeString.equals("="))
				matchType = MATCH_EQUALS;
			else if (matchTypeString.equals("<"))
				matchType = MATCH_LESS_THAN;
			else if (matchTypeString.equals(">"))
				matchType = MATCH_GREATER_THAN;
			else if (matchTypeString.equals("<="))
				matchType = MATCH_LESS_THAN_OR_EQUALS;
			else if (matchTypeString.equals(">="))
				matchType = MATCH_GREATER_THAN_OR_EQUALS;
			else if (matchTypeString.equals("~"))
				matchType = MATCH_REGEXP;
			this.test = test;
			value = null;
			testDouble = null;
		}
		
		public void set(Boolean b)
		{
			value = b;
		}
		
		private Boolean matchValue(BookBase.SearchableValue sv)
			throws Throwable
		{
			// Returns true or false when this column decides the leaf, or null when it cannot,
			// which leaves the leaf pending for other columns.
			switch (sv.dataType)
			{
				case 1: // string values
					for (String v : sv.values)
					{
						v = v.toLowerCase();
						// A test of "true" or "false" checks only whether the first value is
						// empty, returning on the first element.
						if (test.equals("true"))
							return v.length() == 0 ? false : true;
						if (test.equals("false"))
							return v.length() == 0 ? true : false;
						switch (matchType)
						{
							case MATCH_CONTAINS:
								if (v.contains(test.toLowerCase()))
									return true;
								break;
							case MATCH_EQUALS:
								if (v.equalsIgnoreCase(test))
									return true;
								break;
							case MATCH_REGEXP:
								// Compiled on first use and reused for later books.
								if (pattern == null)
									pattern = Pattern.compile(test, Pattern.CASE_INSENSITIVE);
								if (pattern.matcher(v).find())
									return true;
								break;
							default:
								throw new Exception(Data.formatString("Found illegal match type \"%s\" when comparing text", matchTypeString));
						}
					}
					break;
				case 2: // number value
					// Numbers match only leaves that name a field; unnamed leaves get null here.
					if (field == null)
						return null;
					try
					{
						if (testDouble == null)
							try
							{
								// Parsed once and cached for later books. A test that is not a
								// number raises an exception that the catch below logs, and
								// matching then continues into the date comparison.
								testDouble = Double.parseDouble(test);
							}
							catch (Throwable t)
							{
								throw new Exception(Data.formatString("The test value \"%s\" is not a valid number", test));
							}
						switch (matchType)
						{
							case MATCH_CONTAINS:
							case MATCH_EQUALS:
								// Example: with numValue 3.0 and test "3", "=" gives true and "<"
								// gives false. A regex operator matches no case here and also
								// continues into the date comparison.
								return sv.numValue.doubleValue() == testDouble.doubleValue();
							case MATCH_LESS_THAN:
								return sv.numValue < testDouble;
							case MATCH_GREATER_THAN:
								return sv.numValue > testDouble;
							case MATCH_LESS_THAN_OR_EQUALS:
								return sv.numValue <= testDouble;
							case MATCH_GREATER_THAN_OR_EQUALS:
								return sv.numValue >= testDouble;
						}
					}
					catch (Throwable t)
					{
						Data.l("Searching exception comparing numbers", t);
					}
					// falls through to the date comparison
				case 3: // date value
					if (field == null)
						return null;
					try
					{
						switch (matchType)
						{
							case MATCH_CONTAINS:
							case MATCH_EQUALS:
								// The stored date is cut to the test's length and compared as
								// text, so equality means a shared prefix, and < or > compare only
								// that prefix. A stored date shorter than the test makes substring
								// throw; this is logged and null is returned.
								return sv.dateValue.substring(0, test.length()).startsWith(test);
							case MATCH_LESS_THAN:
								return sv.dateValue.substring(0, test.length()).compareTo(test) < 0;
							case MATCH_GREATER_THAN:
								return sv.dateValue.substring(0, test.length()).compareTo(test) > 0;
							case MATCH_LESS_THAN_OR_EQUALS:
								return sv.dateValue.substring(0, test.length()).compareTo(test) <= 0;
							case MATCH_GREATER_THAN_OR_EQUALS:
								return sv.dateValue.substring(0, test.length()).compareTo(test) >= 0;
						}
					}
					catch (Throwable t)
					{
						Data.l("Searching exception comparing dates", t);
					}
					break;
			}
			return null;
		}
		
		public Boolean match(String fieldName, BookBase.SearchableValue sv)
			throws Throwable
		{
			if (sv == null)
				return false;
			// A leaf naming a different field is decided false for this column.
			if (field != null && !field.equals(fieldName))
				return false;
			return matchValue(sv);
		}
	}
	
	class Query
	{
		public Query(String query)
		{
			// Maps the prefixes author and tag to the field names authors and tags, so
			// author:smith becomes a leaf on authors.
			prefixVariants = new HashMap<String, String>();
			for (int i = 0; i < keyToXlate.length; i++)
				prefixVariants.put(keyToXlate[i], correctKey[i]);
			
			token_value = "";
			leaves = new ArrayList<Leaf>();
			
			// Sets the enclosing Searcher's errorMessage; a parse failure below overwrites it.
			errorMessage = "";
			
			if (query.length() > 0)
			{
				this.query = query;
				try
				{
					parse_tree = expression();
				}
				catch (Throwable t)
				{
					errorMessage = "Query error: " + t.getMessage();
					parse_tree = null;
				}
			}
			else
				parse_tree = null;
		}
		
		private boolean isEmpty()
		{
			return parse_tree == null;
		}
		
		private String[] keyToXlate = {"author", "tag"};
		private String[] correctKey = {"authors", "tags"};
		private HashMap<String, String> prefixVariants;
		
		private ArrayList<Leaf> leaves;
		
		private Node parse_tree;
		private String token_value;
		private String query;
		
		private HashSet<Leaf> leavesToEval;
		
		public void prepare()
		{
			leavesToEval = new HashSet<Leaf>();
			for (Leaf leaf : leaves)
			{
				leaf.set(false);
				leavesToEval.add(leaf);
			}
		}
		
		/**
		 * Decides each leaf that names a field present among the book's columns; a leaf naming an
		 * absent field stays false and pending.
		 */
		private void checkNamedFields(BookBase.SearchableValues bb)
			throws Throwable
		{
			for (Leaf leaf : leaves)
			{
				if (leaf.field != null && leaf.field.length() != 0)
				{
					if (bb.containsKey(leaf.field))
					{
						Boolean bool = leaf.match(leaf.field, bb.get(leaf.field));
						if (bool != null)
						{
							leaf.set(bool);
							leavesToEval.remove(leaf);
						}
					}
				}
			}
		}
		
		public void evalFields(Book book)
			throws Throwable
		{
			BookBase.SearchableValues bbsv = book.getSearchableColumns();
			checkNamedFields(bbsv);
			
			if (leavesToEval.size() == 0)
				return;
			
			// Tries each unnamed leaf that is still false against every column. A true result
			// sticks, because later columns skip the leaf. A false result removes the leaf from
			// the pending set, but later columns are still tried.
			for (BookBase.SearchableValue sv : bbsv.values())
			{
				for (Leaf leaf : leaves)
				{
					if (leaf.field == null && leaf.value == false)
					{
						Boolean bool = leaf.match((String)null, sv);
						if (bool != null)
						{
							leaf.set(bool);
							leavesToEval.remove(leaf);
							continue;
						}
					}
					// Stops early once every leaf is decided.
					if (leavesToEval.size() == 0)	// if all leaves evaluated
						return;
				}
			}
		}
		
		// leaves still unevaluated whose test is "false" count as matched
		private Boolean evaluate()
			throws Throwable
		{
			Iterator<Leaf> it = leavesToEval.iterator();
			while (it.hasNext())
			{
				Leaf leaf = it.next();
				if (leaf.test.equals("false"))
				{
					leaf.set(true);
					it.remove();
				}
			}
			
			return eval(parse_tree);
		}
		
		public Boolean eval(Node node)
			throws Throwable
		{
			// Both children are always evaluated, since & and | do not short-circuit. Leaf values
			// were set beforehand, so this only combines booleans.
			if (node.nodeType == AND_TOKEN)
			{
				boolean left = eval(node.left);
				boolean right = eval(node.right);
				return left & right;
			}
			else if (node.nodeType == OR_TOKEN)
			{
				boolean left = eval(node.left);
				boolean right = eval(node.right);
				return left | right;
			}
			else if (node.nodeType == NOT_TOKEN)
			{
				Node n = node.left;
				Boolean b = null;
				try
				{
					b = eval(n);
				}
				catch(Throwable t)
				{
					throw t;
				}
				return !b;
			}
			else if (node.nodeType == VALUE_TOKEN)
				return node.leaf.value;
			else
				throw new Exception("Unknown node in query evaluation");
		}
		
		/**
		 * With destructive false this only peeks, setting token_value; with true it also removes
		 * the token from the front of query. A keyword needs a following space or parenthesis, so
		 * words such as andrew or order lex as values.
		 */
		private int lex(boolean destructive)
			throws Throwable
		{
			query = query.trim();
			int len = query.length();
			if (len == 0)
				return EOF_TOKEN;
			if (query.startsWith("("))
			{
				if (destructive)
					query = query.substring(1);
				token_value = "(";
				return LPAREN_TOKEN;
			}
			if (query.startsWith(")"))
			{
				if (destructive)
					query = query.substring(1);
				token_value = ")";
				return RPAREN_TOKEN;
			}
			Matcher m = andRegexp.matcher(query);
			if (m.find())
			{
				// Removes only the keyword's letters; the next call trims the space or reads the
				// parenthesis.
				if (destructive)
					query = query.substring(3);
				token_value = "and";
				return AND_TOKEN;
			}
			m = orRegexp.matcher(query);
			if (m.find())
			{
				if (destructive)
					query = query.substring(2);
				token_value = "or";
				return OR_TOKEN;
			}
			m = notRegexp.matcher(query);
			if (m.find())
			{
				if (destructive)
					query = query.substring(3);
				token_value = "not";
				return NOT_TOKEN;
			}
			// A quoted value, optionally with a field prefix, runs to the closing quote, so
			// title:"a b" stays one token despite its space.
			m = valRegexp1.matcher(query);
			if (m.find())
			{
				token_value = m.group(1);
				if (destructive)
					query = m.group(2);
				return VALUE_TOKEN;
			}
			
			// Otherwise a value ends at the first space or parenthesis.
			m = valRegexp2.matcher(query);
			if (m.find())
			{
				token_value = m.group(1);
				if (destructive)
					query = m.group(2);
				return VALUE_TOKEN;
			}
			throw new Exception("Search expression cannot be understood");
		}
		
		private Node expression()
			throws Throwable
		{
			// OR binds loosest and groups left to right: "a b or c" yields OR(AND(a, b), c).
			Node node = term();
			
			while (lex(false) == OR_TOKEN)
			{
				lex(true);
				Node right = term();
				node = new Node(OR_TOKEN, node, right, null);
			}
			return node;
		}
		
		private Node term()
			throws Throwable
		{
			Node node = factor();
			
			for (;;)
			{
				int tok = lex(false);
				// A value, "(" or "not" right after a factor is an implicit AND, so "a b" parses
				// like "a and b".
				if (tok != AND_TOKEN && tok != VALUE_TOKEN && tok != LPAREN_TOKEN && tok != NOT_TOKEN)
					return node;
				if (tok == AND_TOKEN)
					lex(true);
				Node right = factor();
				node = new Node(AND_TOKEN, node, right, null);
			}
		}
		
		private Node factor()
			throws Throwable
		{
			int tok = lex(false);
			if (tok == LPAREN_TOKEN)
			{
				lex(true);
				Node v = expression();
				// Consumes the token after the inner expression, which must be ")".
				tok = lex(true);
				if (tok != RPAREN_TOKEN)
					throw new Exception("Search expression: closing parenthesis expected");
				return v;
			}
			tok = lex(true);
			if (tok == NOT_TOKEN)
			{
				Node factor = factor();
				return new Node(NOT_TOKEN, factor, null, null);
			}
			
			// Reaching ")" or the end here, as in "a and", throws.
			if (tok != VALUE_TOKEN)
				throw new Exception("Search expression: value specification expected, instead found \"" + token_value + "\"");
			
			String value = token_value;
			
			// Example: title:"~a b" gives group 2 title, group 4 ~ and group 5 a b. The leaf is
			// also recorded in leaves so that prepare and evalFields reach it.
			Matcher m = factorRegexp.matcher(value);
			if (m.find())
			{
				String named = m.group(2);
				if (named != null && prefixVariants.containsKey(named))
					named = prefixVariants.get(named);
				String mType = m.group(4);
				String test = m.group(5);
				Leaf leaf = new Leaf(named, mType, test);
				Node retval = new Node(VALUE_TOKEN, null, null, leaf);
				leaves.add(leaf);
				return retval;
			}
			else
				throw new Exception("search value specification $t not understood");
		}
		
		public void print_tree()
		{
			_print_tree(0, parse_tree);
		}
		
		/**
		 * Logs the tree depth first, indented two spaces per level. Each line shows the node's
		 * type number, then AND, OR, NOT or the leaf's field:test.
		 */
		private void _print_tree(int indent, Node node)
		{
			if (node == null)
				return;
			
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < indent; i++)
				sb.append(' ');
			sb.append(node.nodeType);
			sb.append(":");
			switch (node.nodeType)
			{
				case AND_TOKEN:
					sb.append("AND");
					break;
				case OR_TOKEN:
					sb.append("OR");
					break;
				case NOT_TOKEN:
					sb.append("NOT");
					break;
			}
			if (node.leaf != null)
			{
				sb.append(node.leaf.field);
				sb.append(':');
				sb.append(node.leaf.test);
			}
			Data.l("%s", sb);
			_print_tree(indent + 2, node.left);
			_print_tree(indent + 2, node.right);
		}
		
	/*
		<expression> ::= <term> [ <space> -or- <space> <expression> ]
		<term> ::= <factor> [ [ <space> -and- <space> ] <term> ]
		<factor> ::= ( <expression> ) | -not- <factor> | <search_value>
	 */
	
		private Pattern andRegexp = Pattern.compile("^and(\\s|\\()", Pattern.CASE_INSENSITIVE);
		private Pattern orRegexp = Pattern.compile("^or(\\s|\\()", Pattern.CASE_INSENSITIVE);
		private Pattern notRegexp = Pattern.compile("^not(\\s|\\()", Pattern.CASE_INSENSITIVE);
		private Pattern valRegexp1 = Pattern.compile("^(\\S*?\".+?\")([ \\(\\)].*|$)", Pattern.CASE_INSENSITIVE);
		private Pattern valRegexp2 = Pattern.compile("^(.+?)([ \\(\\)].*|$)", Pattern.CASE_INSENSITIVE);
		/**
		 * Group 6 repeats group 3, so a closing quote is required only when an opening one was
		 * taken.
		 */
		private Pattern factorRegexp = Pattern.compile("^((.*?):)?(\"?)([=~]|>=?|<=?)?(.*?)(\\3)$");
	/*
		fr 1: NULL or prefix:
		fr 2: NULL or prefix
		fr 3: empty or '"'
		fr 4: NULL or [=~><]
		fr 5: everything else
		fr 6: same as fr 3
	 */
	}
}
