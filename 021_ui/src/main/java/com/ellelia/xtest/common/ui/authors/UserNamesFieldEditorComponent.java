package com.ellelia.xtest.common.ui.authors;

import com.ellelia.xtest.common.authors.AuthorInfo;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.authors.IAuthorsPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.StringIgnoreCase;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.xeditors.IAutocompleteProvider;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.NonEmptyStringValidator;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class UserNamesFieldEditorComponent {

	private final IXEditorsFactory _factory;
	private final List<AuthorInfo> _users;
	private final int _contentFillMode;
	private final String _sTokensSeparator;
	private boolean _bMultiUserMode = false;
	private boolean _bAllowEmpty = false;
	private boolean _bWarnAboutNonExistingUser = true;
	private IXText _editor = null;
	private IXEditorValidator _customValidator = null;
	private final boolean _bIgnoreUserNameCase;

	public static UserNamesFieldEditorComponent createForIDE( IXEditorsFactory factory ) {
		IAuthorsPreferences authorsPreferences = AuthorsPreferencesUtil.getAuthorsPreferences( UIServiceContext.get() );
		return new UserNamesFieldEditorComponent( factory, authorsPreferences );
	}
	
	public UserNamesFieldEditorComponent( IXEditorsFactory factory, IAuthorsPreferences authorsPreferences ) {
		this( factory, authorsPreferences.getAuthors(), authorsPreferences.isIgnoreCase() );
	}
	
	public UserNamesFieldEditorComponent( IXEditorsFactory factory,
		Collection<AuthorInfo> users,
		boolean bIgnoreUserNameCase )
	{
		this( factory, users, bIgnoreUserNameCase, 0, DEFAULT_NAMES_SEPARATOR );
	}
	
	public UserNamesFieldEditorComponent( IXEditorsFactory factory,
		Collection<AuthorInfo> users,
		boolean bIgnoreCase,
		int mode )
	{
		this( factory, users, bIgnoreCase, mode, DEFAULT_NAMES_SEPARATOR );
	}

	public UserNamesFieldEditorComponent( IXEditorsFactory factory,
		Collection<AuthorInfo> users,
		boolean bIgnoreUserNameCase,
		int contentFillMode,
		String sTokensSeparator )
	{
		_factory = factory;
		_contentFillMode = contentFillMode;
		_sTokensSeparator = sTokensSeparator;
		_users = new ArrayList<AuthorInfo>( users );
		_bIgnoreUserNameCase = bIgnoreUserNameCase;
		Collections.sort( _users, AuthorInfo.DEFAULT_COMPARATOR );
	}

	/** Sets whether this is a multi-user editor. By default it is not. */
	public void setMultiUserMode( boolean bMultiUserMode ) {
		_bMultiUserMode = bMultiUserMode;
	}

	/** Sets whether an empty string is a valid contents. By default it is not. */
	public void setAllowEmpty( boolean bAllowEmpty ) {
		_bAllowEmpty = bAllowEmpty;
	}

	/** By default, if entered user name that is not found in authors' list, an adequate warning
	 * message is displayed. This allows suppressing it. */
	public void setWarnAboutNonExistingUser( boolean bWarnAboutNonExistingUser ) {
		_bWarnAboutNonExistingUser = bWarnAboutNonExistingUser;
	}

	/**
	 * Creates the new text editor and sets the names validator. Can be done only once.
	 * @param sKey editor's key
	 * @param sLabel editor's label
	 * @return IXText new editor
	 */
	public synchronized IXText createXEditor( String sKey, String sLabel ) {
		if( _editor != null ) {
			throw new IllegalStateException( "Editor already created." );
		}
		_editor = _factory.createText( sKey, sLabel );
		_editor.setValidator( new NamesValidatorImpl() );
		_editor.setValidateStrategy( 0 );

		return _editor;
	}

	/** Add a custom validator */
	public void addCustomValidator( IXEditorValidator customValidator ) {
		if( _editor == null ) {
			throw new IllegalStateException( "Editor not created yet." );
		}
		_customValidator = customValidator;
	}

	/** Returns the editor. 
	 * @throws IllegalStateException if the editor wasn't created yet.
	 */
	protected IXText getEditor() {
		if( _editor == null ) {
			throw new IllegalStateException( "Editor not created yet." );
		}
		return _editor;
	}

	/**
	 * Creates autocomplete provider for the users from authors list.
	 * @return IAutocompleteProvider autocomplete provider, or null if there are no users
	 */
	protected IAutocompleteProvider createAutocompleteProvider() {
		IAutocompleteProvider provider = null;
		if( !_users.isEmpty() ) {
			provider = new AutocompleteProviderImpl();
		}
		return provider;
	}

	private final class AutocompleteProviderImpl implements IAutocompleteProvider {

		private final IAutocompleteFilter _filter;
		private final String[] _asNames;
		private final String[] _asDescriptions;

		public AutocompleteProviderImpl() {
			_filter = new FilterImpl();
			int count = _users.size();
			_asNames = new String[count];
			_asDescriptions = new String[count];
			for( int i = 0; i < count; i++ ) {
				AuthorInfo user = _users.get( i );
				_asNames[i] = user.getLogin();
				_asDescriptions[i] = buildDescription( user );
			}
		}

		private String buildDescription( AuthorInfo user ) {
			StringBuilder sb = new StringBuilder();
			final boolean bHasFullname = UString.isNonEmptyTrimmed( user.getFullName() );
			final boolean bHasEmail = UString.isNonEmptyTrimmed( user.getEmail() );

			if( bHasFullname ) {
				sb.append( user.getFullName() );
				if( bHasEmail ) {
					sb.append( " (" );
				}
			}
			if( bHasEmail ) {
				sb.append( user.getEmail() );
				if( bHasFullname ) {
					sb.append( ')' );
				}
			}
			return sb.toString();
		}

		@Override
		public String[] getAutocompletes() {
			return _asNames;
		}

		@Override
		public String[] getAutocompletesDescriptions() {
			return _asDescriptions;
		}

		@Override
		public String getTooltip() {
			return Messages.UserNamesFieldEditor_Tooltip;
		}

		@Override
		public char getStartingChar() {
			return '\u0000';
		}

		@Override
		public char[] getStartingChars() {
			return null;
		}

		@Override
		public IAutocompleteFilter getFilter() {
			return _filter;
		}

		@Override
		public void setAutocompletesChangeListener( IAutocompletesChangeListener listener ) {
			// not used since the auto completions are always the same 
		}
	}

	/**
	 * Autocomplete proposal filter. It accepts a proposal when its user matches
	 * the token being edited at the caret position and is not already used.
	 */
	private final class FilterImpl extends IAutocompleteProvider.DefaultFilter {

		public FilterImpl() {}

		@Override
		public boolean acceptsProposal( String sContents, int position, String sProposal ) {
			final AuthorInfo user = getAuthor( sProposal, MODE_LOGIN );
			if( user == null ) {
				Logger.getLogger().warn( "Proposal not found among known user names: " + sProposal );
				return false;
			}
			if( _bMultiUserMode ) {
				return acceptsMultiUser( sContents, position, user );
			}
			return acceptsSingleUser( sContents, position, user );
		}

		private boolean acceptsSingleUser( String sContents, int position, AuthorInfo user )
		{
			if( nameAlreadyUsed( sContents, position, user ) ) {
				return false;
			}
			return acceptsUser( sContents, user );
		}

		private boolean acceptsMultiUser( String sContents, int position, AuthorInfo user )
		{
			if( nameAlreadyUsed( sContents, position, user ) ) {
				return false;
			}

			String sEditedToken = getEditedToken( sContents, position );

			return (acceptsUser( sEditedToken, user ));
		}

		private String getEditedToken( String sContents, int position ) {
			int startIndex = getTokenStartIndex( sContents, position );
			int endIndex = getTokenEndIndex( sContents, startIndex );

			return (sContents.substring( startIndex, endIndex ).trim());
		}

		private boolean acceptsUser( String sContents, AuthorInfo user )
		{
			// login check
			if( UString.isNonEmptyTrimmed( user.getLogin() ) &&
			   super.acceptsProposal( sContents.trim(), 0, user.getLogin() ) )
			{
				return true;
			}

			// email check
			if( UString.isNonEmptyTrimmed( user.getEmail() ) && 
			    super.acceptsProposal( sContents.trim(), 0, user.getEmail() ) ) 
			{
				return true;
			}

			// name check
			String sFullName = user.getFullName();
			if( !UString.isNonEmptyTrimmed( sFullName ) ) {
				return false;
			}

			if( super.acceptsProposal( sContents.trim(), 0, sFullName ) ) {
				return true;
			}
			StringTokenizer st = new StringTokenizer( sFullName, " " );
			String sNameToken;
			while( st.hasMoreTokens() ) {
				sNameToken = st.nextToken();
				if( super.acceptsProposal( sContents.trim(), 0, sNameToken.trim() ) ) {
					return true;
				}
			}
			return false;
		}

		private boolean nameAlreadyUsed( String sContents, int position, AuthorInfo user ) {
			List<StringIgnoreCase> tokens = getTokens( sContents );
			if( tokens.isEmpty() ) {
				return false;
			}

			// remove the currently edited token
			String sEditedToken = getEditedToken( sContents, position );
			if( isAuthorsEquals( sEditedToken, getUserAttribute( user ) ) ) {
				tokens.remove( new StringIgnoreCase( sEditedToken, _bIgnoreUserNameCase ) );
			}

			// if the current user is among tokens -> it's already used and must be excluded
			String sUserAttr = getUserAttribute( user );
			if( tokens.contains( new StringIgnoreCase( sUserAttr, _bIgnoreUserNameCase ) ) ) {
				return true;
			}
			return false;
		}

		private List<StringIgnoreCase> getTokens( String sContents ) {
			StringTokenizer st = new StringTokenizer( sContents, _sTokensSeparator );
			final int tokensQty = st.countTokens();
			List<StringIgnoreCase> result = new ArrayList<StringIgnoreCase>( tokensQty );
			while( st.hasMoreTokens() ) {
				result.add( new StringIgnoreCase( st.nextToken().trim(), _bIgnoreUserNameCase ) );
			}

			if( sContents.endsWith( _sTokensSeparator ) ) {
				// A trailing separator starts a new, still empty token,
				// which StringTokenizer skips.
				result.add( new StringIgnoreCase( "", _bIgnoreUserNameCase ) );
			}

			return result;
		}

		@Override
		public void proposalAccepted( String sProposal,
			String sCurrentContents,
			int cursorPosition )
		{
			AuthorInfo newUser = getAuthor( sProposal, MODE_LOGIN );
			String sNewToken = sProposal;
			if( newUser != null ) {
				sNewToken = (getUserAttribute( newUser ));
			}
			int startIndex = getTokenStartIndex( sCurrentContents, cursorPosition );
			int endIndex = getTokenEndIndex( sCurrentContents, startIndex );

			int newPosittion = startIndex + sNewToken.length();

			StringBuilder sb = new StringBuilder();
			sb.append( sCurrentContents.substring( 0, startIndex ) );
			if( startIndex > 0 ) {
				newPosittion++;
				sb.append( " " );
			}
			sb.append( sNewToken );
			sb.append( sCurrentContents.substring( endIndex, sCurrentContents.length() ) );

			_editor.setValue( sb.toString() );
			_editor.setCaretPosition( newPosittion );
		}

		private int getTokenEndIndex( String sValue, int startIndex ) {
			if( sValue.length() <= startIndex ) {
				return startIndex;
			}

			int endIndex = sValue.indexOf( _sTokensSeparator, startIndex + 1 );
			if( endIndex < startIndex ) {
				endIndex = sValue.length();
			}
			return endIndex;
		}

		private int getTokenStartIndex( String sValue, int limitIndex ) {
			if( sValue.length() < limitIndex ) {
				return sValue.length();
			}
			String sTested = sValue.substring( 0, limitIndex );
			int startIndex = sTested.lastIndexOf( _sTokensSeparator );
			startIndex++;
			return startIndex;
		}
	}

	private final class NamesValidatorImpl extends NonEmptyStringValidator {

		public NamesValidatorImpl() {
			super( Messages.UserNamesFieldEditor_NameCannotBeEmpty, _editor );
		}

		/**
		 * Checks if:
		 * - the contents is not empty, unless empty contents is allowed
		 * - if there is only one token in single user mode
		 * - if there is a warning enabled, whether name is in authors' list if not, displays warning 
		 */
		@Override
		public XEditorValidatorResult validate( Object data ) {
			XEditorValidatorResult result = null;

			if( _customValidator != null ) { // check custom restrictions;
				result = _customValidator.validate( data );
				if( result != null && !result.getResult() ) {
					return result;
				}
			}

			if( !_bAllowEmpty ) {
				XEditorValidatorResult parentValidationResult = super.validate( data );
				if( !parentValidationResult.getResult() ) {
					return parentValidationResult;
				}
				if( result == null ) {
					result = parentValidationResult;
				}
			}

			if( result == null ) {
				result = XEditorValidatorResult.createOkResult();
			}

			if( !_editor.isEnabled() || !_editor.isTextFieldEditable() ) {
				return result;
			}

			if( !(data instanceof String) ) {
				Logger.getLogger().warn( "Expected string instead of " + data );
				return result;
			}
			String sArg = (String)data;

			if( !_bMultiUserMode && sArg.indexOf( _sTokensSeparator ) >= 0 ) {
				return XEditorValidatorResult.createErrorResult( Messages.UserNamesFieldEditor_OnlySingleNameAllowed );
			}

			if( !_bWarnAboutNonExistingUser || _users.isEmpty() ) {
				return result;
			}
			StringTokenizer st = new StringTokenizer( sArg, _sTokensSeparator );
			while( st.hasMoreTokens() ) {
				String sUserAtribute = st.nextToken().trim();
				if( sUserAtribute.length() <= 0 ) {
					continue;
				}
				AuthorInfo author = getAuthor( sUserAtribute, _contentFillMode );
				if( author == null ) {
					final String sFormat = Messages.UserNamesFieldEditor_UndefinedUserNameWarning;
					return XEditorValidatorResult.createWarningResult( NLS.getFormatted( sFormat,
						new Object[] { sUserAtribute } ) );
				}

			}
			return result;
		}
	}

	private AuthorInfo getAuthor( String sValue, int attributeToCompare ) {
		for( AuthorInfo oElement: _users ) {
			String sAttribute = getUserAttribute( oElement, attributeToCompare );
			if( isAuthorsEquals( sValue, sAttribute ) ) {
				return oElement;
			}
		}
		return null;
	}

	public static final int MODE_LOGIN = 0;
	public static final int MODE_EMAIL = 1;

	private String getUserAttribute( AuthorInfo user ) {
		return getUserAttribute( user, _contentFillMode );
	}
	
	private static String getUserAttribute( AuthorInfo user, int attribute ) {
		switch( attribute ) {
			case MODE_EMAIL:
				return user.getEmail();
			case MODE_LOGIN:
			default:
				return user.getLogin();
		}
	}

	private boolean isAuthorsEquals( String sAuthor1, String sAuthor2 ) {
		return _bIgnoreUserNameCase ? sAuthor1.equalsIgnoreCase( sAuthor2 ) : sAuthor1.equals( sAuthor2 );
	}

	public static final String DEFAULT_NAMES_SEPARATOR = ",";

}
