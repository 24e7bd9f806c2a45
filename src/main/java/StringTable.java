/*
 * Holds localized strings looked up by short keys, where each key is its index in a resource laid
 * out as an int count followed by that many UTF strings. Keys take consecutive values from nextKey
 * in the order the static initializers run, and the static blocks skip indices so the numbers line
 * up with the file. getString, getStringArg and getStringArgs all go through formatString.
 * formatString loads the file for the current language on first use or after language changes,
 * then fills the %1 and %2 placeholders. The methods are synchronized because they share the
 * static strings array and its load state.
 */
import java.io.DataInputStream;

public final class StringTable
{

	//translation data
	public static short nextKey = 0;
	/**
	 * LANGUAGE_0 to LANGUAGE_4 take the values 0 to 4, and language is compared against them.
	 */
	public static final short LANGUAGE_0 = nextKey++;
	public static final short LANGUAGE_1 = nextKey++;
	public static final short LANGUAGE_2 = nextKey++;
	public static final short LANGUAGE_3 = nextKey++;
	public static final short LANGUAGE_4 = nextKey++;
	public static final short SOFT_SELECT = nextKey++;
	public static final short SOFT_MENU = nextKey++;
	public static final short BACK = nextKey++;
	public static final short PRESS_ANY_KEY = nextKey++;
	public static final short PLAY = nextKey++;
	public static final short SOUND_ON = nextKey++;
	public static final short SOUND_OFF = nextKey++;
	public static final short HELP = nextKey++;
	public static final short HIGH_SCORES = nextKey++;
	public static final short EXIT = nextKey++;
	public static final short GET_FULL_GAME = nextKey++;
	public static final short HELP_TOPIC_CONTROLS = nextKey++;
	public static final short HELP_TOPIC_RULES = nextKey++;
	public static final short HELP_TOPIC_SCORING = nextKey++;
	public static final short COURSE_FULL = nextKey++;
	public static final short COURSE_FRONT = nextKey++;
	public static final short COURSE_BACK = nextKey++;
	public static final short COURSE_CHALLENGE = nextKey++;
	public static final short CONFIRM_QUESTION = nextKey++;
	public static final short YES = nextKey++;
	public static final short NO = nextKey++;
	public static final short CONTINUE = nextKey++;
	public static final short NEW_ROUND = nextKey++;
	public static final short RESUME = nextKey++;
	public static final short QUIT_ROUND = nextKey++;
	public static final short HOLE_NUMBER = nextKey++;
	public static final short PAR = nextKey++;
	/**
	 * HOLE_HINTS is 32, so the two skipped indices 33 and 34 hold the later hints.
	 */
	public static final short HOLE_HINTS = nextKey++;

	// skipped indices: the hole hints after HOLE_HINTS, read as HOLE_HINTS + hint
	static
	{
		// These two increments keep VIEW_COURSE equal to 35. Without them every later key would
		// point at the wrong string.
		nextKey++;
		nextKey++;
	}

	public static final short VIEW_COURSE = nextKey++;
	public static final short CHARACTER_AIAI = nextKey++;
	public static final short CHARACTER_MEEMEE = nextKey++;
	public static final short CHARACTER_BABY = nextKey++;
	public static final short CHARACTER_GONGON = nextKey++;
	public static final short CHARACTER_AIAI_INFO = nextKey++;
	public static final short CHARACTER_MEEMEE_INFO = nextKey++;
	public static final short CHARACTER_BABY_INFO = nextKey++;
	public static final short CHARACTER_GONGON_INFO = nextKey++;
	public static final short BEST_TOTAL = nextKey++;
	public static final short BEST_HOLE = nextKey++;
	public static final short BEST_SCORE = nextKey++;
	public static final short NO_BEST_SCORES = nextKey++;

	// skipped index
	static
	{
		// This keeps DEMO_PLAYS_LEFT equal to 49.
		nextKey++;
	}

	public static final short DEMO_PLAYS_LEFT = nextKey++;
	public static final short DEMO_TIME_LEFT = nextKey++;
	public static final short DEMO_OVER = nextKey++;
	public static final short BALL_LOST = nextKey++;
	public static final short OUT_OF_SHOTS = nextKey++;
	public static final short HOLE_COMPLETE = nextKey++;
	public static final short COURSE_COMPLETE = nextKey++;
	public static final short STROKE_BONUS_ONE = nextKey++;
	public static final short STROKE_BONUS_MANY = nextKey++;
	public static final short LOADING = nextKey++;
	public static final short SHOT_BONUS_ONE = nextKey++;
	public static final short SHOT_BONUS_MANY = nextKey++;
	public static final short TARGET_BONUS = nextKey++;
	public static final short HOLE_SCORE = nextKey++;
	public static final short HELP_TEXT_RULES = nextKey++;
	public static final short HELP_TEXT_CONTROLS = nextKey++;
	public static final short HELP_TEXT_SCORING = nextKey++;
	public static final short COURSE_TOTAL = nextKey++;
	public static final short SCORE_EQUALS_BEST = nextKey++;
	public static final short SCORE_BELOW_BEST = nextKey++;
	/**
	 * SCORE_ABOVE_BEST is 69, so a file needs at least 70 strings for every key to resolve.
	 */
	public static final short SCORE_ABOVE_BEST = nextKey++;

	/**
	 * Assigning a new language makes the next lookup reload, because ensureLoaded compares it with
	 * loadedLanguage.
	 */
	public static int language = LANGUAGE_0;

	// string array
	private static String[] strings;

	// instance used to load resources
	private static StringTable instance = new StringTable();

	/**
	 * Assigns instance itself, and the static initializer stores the same object. loadStrings uses
	 * that object's class to open resources.
	 */
	private StringTable()
	{
		instance = this;
	}

	/**
	 * Replaces only the first occurrence of token and returns string unchanged when token is
	 * absent. For example, "Hole %1" with "%1" and "3" gives "Hole 3".
	 */
	private static String replaceToken( String string, String token, String replacement )
	{
		int index ;

		if( ( index = string.indexOf( token ) ) >= 0 )
			return string.substring( 0, index ) + replacement + string.substring( index + token.length() );

		return string;
	}

	/**
	 * No arguments are passed, so any placeholders stay in the text.
	 */
	public static synchronized String getString( int key )
	{
		return formatString( key, null );
	}

	// =========================================================================

	public static synchronized String getStringArg( int key, int value )
	{
		return formatString( key, new String[]{Integer.toString( value )} );
	}

	// =========================================================================

	public static synchronized String getStringArgs( int key, int val1, int val2 )
	{
		// val1 fills %1 and val2 fills %2.
		return formatString( key, new String[]{Integer.toString( val1 ), Integer.toString( val2 )} );
	}

	// =========================================================================

	private static int loadedLanguage = -1;

	private synchronized static String formatString( int key, String[] args )
	{

		String resource = null;

		// language must be one of LANGUAGE_0 to LANGUAGE_4 before the first lookup. Otherwise nothing
		// is loaded and strings stays null.
		if( language == LANGUAGE_0 )
		{
			resource = "lang.dat";
			ensureLoaded( resource );
		}
		else if( language == LANGUAGE_1 )
		{
			resource = "fr.dat";
			ensureLoaded( resource );
		}
		else if( language == LANGUAGE_2 )
		{
			resource = "de.dat";
			ensureLoaded( resource );
		}
		else if( language == LANGUAGE_3 )
		{
			resource = "it.dat";
			ensureLoaded( resource );
		}
		else if( language == LANGUAGE_4 )
		{
			resource = "es.dat";
			ensureLoaded( resource );
		}

		// key indexes the loaded array directly, so the entries in each file must follow the key
		// order above.
		String s = strings[key];

		// Placeholders are filled in turn, once each. With args "4" and "18", "Hole %1 of %2"
		// becomes "Hole 4 of 18".
		if( args != null )
			for( int i = 0; i < args.length; ++i )
				s = replaceToken( s, "%" + ( i + 1 ), args[i] );

		// Only key 63 (HELP_TEXT_RULES) has its version placeholder filled.
		if( key == HELP_TEXT_RULES )
			s = replaceToken( s, "{version}", "1.0.1" );

		return s;
	}

	// =========================================================================

	private static void ensureLoaded( String resource )
	{
		// loadedLanguage starts at -1, so the first lookup always loads. It is set to language
		// even when loadStrings fell back to lang.dat, so the fallback is not repeated on each
		// lookup.
		if( loadedLanguage != language )
		{
			loadStrings( resource );
			loadedLanguage = language;
		}
	}

	private static void loadStrings( String resource )
	{
		try
		{
			final DataInputStream dis = new DataInputStream( instance.getClass().getResourceAsStream( "/" + resource ) );

			// The leading count sizes the array, then one readUTF call fills each slot.
			strings = new String[ dis.readInt() ];

			for( int i = 0; i < strings.length; i++ )
				strings[i] = dis.readUTF();

			dis.close();
		}
		catch( Exception e )
		{
			// Any exception, such as a missing resource or a short file, switches to loading
			// lang.dat.
			loadStrings( "lang.dat" );
		}
	}
}
