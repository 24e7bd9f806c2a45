import java.io.DataInputStream;

public final class StringTable
{

	//translation data
	public static short nextKey = 0;
	public static final short textKey1 = nextKey++;
	public static final short textKey2 = nextKey++;
	public static final short textKey3 = nextKey++;
	public static final short textKey4 = nextKey++;
	public static final short textKey5 = nextKey++;
	public static final short textKey6 = nextKey++;
	public static final short textKey7 = nextKey++;
	public static final short textKey8 = nextKey++;
	public static final short textKey9 = nextKey++;
	public static final short textKey10 = nextKey++;
	public static final short textKey11 = nextKey++;
	public static final short textKey12 = nextKey++;
	public static final short textKey13 = nextKey++;
	public static final short textKey14 = nextKey++;
	public static final short textKey15 = nextKey++;
	public static final short textKey16 = nextKey++;
	public static final short textKey17 = nextKey++;
	public static final short textKey18 = nextKey++;
	public static final short textKey19 = nextKey++;
	public static final short textKey20 = nextKey++;
	public static final short textKey21 = nextKey++;
	public static final short textKey22 = nextKey++;
	public static final short textKey23 = nextKey++;
	public static final short textKey24 = nextKey++;
	public static final short textKey25 = nextKey++;
	public static final short textKey26 = nextKey++;
	public static final short textKey27 = nextKey++;
	public static final short textKey28 = nextKey++;
	public static final short textKey29 = nextKey++;
	public static final short textKey30 = nextKey++;
	public static final short textKey31 = nextKey++;
	public static final short textKey32 = nextKey++;
	public static final short textKey33 = nextKey++;

	// skipped indices
	static
	{
		// These two increments keep textKey36 equal to 35. Without them every later key would
		// point at the wrong string.
		nextKey++;
		nextKey++;
	}

	public static final short textKey36 = nextKey++;
	public static final short textKey37 = nextKey++;
	public static final short textKey38 = nextKey++;
	public static final short textKey39 = nextKey++;
	public static final short textKey40 = nextKey++;
	public static final short textKey41 = nextKey++;
	public static final short textKey42 = nextKey++;
	public static final short textKey43 = nextKey++;
	public static final short textKey44 = nextKey++;
	public static final short textKey45 = nextKey++;
	public static final short textKey46 = nextKey++;
	public static final short textKey47 = nextKey++;
	public static final short textKey48 = nextKey++;

	// skipped index
	static
	{
		// This keeps textKey50 equal to 49.
		nextKey++;
	}

	public static final short textKey50 = nextKey++;
	public static final short textKey51 = nextKey++;
	public static final short textKey52 = nextKey++;
	public static final short textKey53 = nextKey++;
	public static final short textKey54 = nextKey++;
	public static final short textKey55 = nextKey++;
	public static final short textKey56 = nextKey++;
	public static final short textKey57 = nextKey++;
	public static final short textKey58 = nextKey++;
	public static final short textKey59 = nextKey++;
	public static final short textKey60 = nextKey++;
	public static final short textKey61 = nextKey++;
	public static final short textKey62 = nextKey++;
	public static final short textKey63 = nextKey++;
	public static final short textKey64 = nextKey++;
	public static final short textKey65 = nextKey++;
	public static final short textKey66 = nextKey++;
	public static final short textKey67 = nextKey++;
	public static final short textKey68 = nextKey++;
	public static final short textKey69 = nextKey++;
	public static final short textKey70 = nextKey++;

	/**
	 * The language is stored using the first five key values, 0 to 4. Only those five select a
	 * file in formatString.
	 */
	public static int language = textKey1;

	// string array
	private static String[] strings;

	// instance used to load resources
	private static StringTable instance = new StringTable();

	private StringTable()
	{
		// This gives the same object as the field initialiser. It exists only to supply a Class
		// for getResourceAsStream.
		instance = this;
	}

	private static String replaceToken( String string, String token, String replacement )
	{
		int index ;

		// Only the first occurrence of the token is replaced.
		if( ( index = string.indexOf( token ) ) >= 0 )
			return string.substring( 0, index ) + replacement + string.substring( index + token.length() );

		return string;
	}

	/**
	 * All lookups share the class lock because strings and loadedLanguage are shared and may be
	 * reloaded during a lookup.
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
		return formatString( key, new String[]{Integer.toString( val1 ), Integer.toString( val2 )} );
	}

	// =========================================================================

	private static int loadedLanguage = -1;

	private synchronized static String formatString( int key, String[] args )
	{

		String resource = null;

		// language must be one of textKey1 to textKey5 before the first lookup. Otherwise nothing
		// is loaded and strings stays null.
		if( language == textKey1 )
		{
			resource = "lang.dat";
			ensureLoaded( resource );
		}
		else if( language == textKey2 )
		{
			resource = "fr.dat";
			ensureLoaded( resource );
		}
		else if( language == textKey3 )
		{
			resource = "de.dat";
			ensureLoaded( resource );
		}
		else if( language == textKey4 )
		{
			resource = "it.dat";
			ensureLoaded( resource );
		}
		else if( language == textKey5 )
		{
			resource = "es.dat";
			ensureLoaded( resource );
		}

		String s = strings[key];

		// Arguments fill %1, %2 and so on in order, each at its first occurrence only.
		if( args != null )
			for( int i = 0; i < args.length; ++i )
				s = replaceToken( s, "%" + ( i + 1 ), args[i] );

		// Only key 63 (textKey64) has its version placeholder filled.
		if( key == textKey64 )
			s = replaceToken( s, "{version}", "1.0.1" );

		return s;
	}

	// =========================================================================

	private static void ensureLoaded( String resource )
	{
		if( loadedLanguage != language )
		{
			loadStrings( resource );
			// This is recorded even when loadStrings fell back to lang.dat, so the failed file is
			// not tried again until the language changes.
			loadedLanguage = language;
		}
	}

	private static void loadStrings( String resource )
	{
		try
		{
			final DataInputStream dis = new DataInputStream( instance.getClass().getResourceAsStream( "/" + resource ) );

			// The file format is an int count followed by that many UTF strings written by
			// writeUTF.
			strings = new String[ dis.readInt() ];

			for( int i = 0; i < strings.length; i++ )
				strings[i] = dis.readUTF();

			dis.close();
		}
		catch( Exception e )
		{
			// Any failure to read, including a missing resource, reloads the default lang.dat.
			loadStrings( "lang.dat" );
		}
	}
}
