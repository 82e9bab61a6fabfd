package com.ellelia.xtest.common.ui.authors;

import com.ellelia.xtest.common.authors.AuthorInfo;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.authors.IAuthorsPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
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

/**
 * Text editor for one or more author names, checked against the sorted authors list; unlike the
 * field editor component, it offers no autocomplete.
 */
public class UserNamesTextComponent {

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

	public static UserNamesTextComponent createForIDE( IXEditorsFactory factory ) {
		IAuthorsPreferences authorsPreferences = AuthorsPreferencesUtil.getAuthorsPreferences( UIServiceContext.get() );
		return new UserNamesTextComponent( factory, authorsPreferences );
	}
	
	public UserNamesTextComponent( IXEditorsFactory factory, IAuthorsPreferences authorsPreferences ) {
		this( factory, authorsPreferences.getAuthors(), authorsPreferences.isIgnoreCase() );
	}
	
	public UserNamesTextComponent( IXEditorsFactory factory,
		Collection<AuthorInfo> users,
		boolean bIgnoreUserNameCase )
	{
		this( factory, users, bIgnoreUserNameCase, 0, DEFAULT_NAMES_SEPARATOR );
	}
	
	public UserNamesTextComponent( IXEditorsFactory fieldEditorsFactory,
		Collection<AuthorInfo> users,
		boolean bIgnoreUserNameCase,
		int contentFillMode )
	{
		this( fieldEditorsFactory, users, bIgnoreUserNameCase, contentFillMode, DEFAULT_NAMES_SEPARATOR );
	}

	public UserNamesTextComponent( IXEditorsFactory factory,
		Collection<AuthorInfo> users,
		boolean bIgnoreUserNameCase,
		int contentFillMode,
		String sTokensSeparator )
	{
		_factory = factory;
		_contentFillMode = contentFillMode;
		_sTokensSeparator = sTokensSeparator;
		// Copied so that sorting does not change the caller's collection and later changes to it
		// do not reach this component.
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
	public synchronized IXText createText( String sKey, String sLabel ) {
		// Only one editor per component; the validator reads _editor, so a second editor would be
		// left unchecked.
		if( _editor != null ) {
			throw new IllegalStateException( "Editor already created." );
		}
		_editor = _factory.createText( sKey, sLabel );
		// The validator must be created after _editor is assigned, because its constructor passes
		// _editor to the superclass.
		_editor.setValidator( new NamesValidatorImpl() );
		_editor.setValidateStrategy( 0 );

		return _editor;
	}

	/** Add a custom validator */
	public void addCustomValidator( IXEditorValidator customValidator ) {
		// The custom validator only takes effect through the editor's validator, so the editor
		// must exist first.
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

			// A failing custom result wins at once; a passing one is kept and returned instead of
			// the default OK result.
			if( _customValidator != null ) { // check custom restrictions;
				result = _customValidator.validate( data );
				if( result != null && !result.getResult() ) {
					return result;
				}
			}

			// With empty allowed, the non-empty check is skipped entirely, so an empty value
			// reaches the checks below.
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

			// Disabled or read-only editors skip the name checks, since the user cannot change the
			// value anyway.
			if( !_editor.isEnabled() || !_editor.isTextFieldEditable() ) {
				return result;
			}

			if( !(data instanceof String) ) {
				Logger.getLogger().warn( "Expected string instead of " + data );
				return result;
			}
			String sArg = (String)data;

			// In single-user mode any separator is an error, even a trailing one such as "bob,".
			if( !_bMultiUserMode && sArg.indexOf( _sTokensSeparator ) >= 0 ) {
				return XEditorValidatorResult.createErrorResult( Messages.UserNamesFieldEditor_OnlySingleNameAllowed );
			}

			// With an empty authors list every name would be unknown, so the warning is skipped
			// instead of always being shown.
			if( !_bWarnAboutNonExistingUser || _users.isEmpty() ) {
				return result;
			}
			// StringTokenizer treats each character of the separator as a delimiter and skips
			// empty tokens; blank tokens are also skipped below, so "a,,b" checks only a and b.
			StringTokenizer st = new StringTokenizer( sArg, _sTokensSeparator );
			while( st.hasMoreTokens() ) {
				String sUserAtribute = st.nextToken().trim();
				if( sUserAtribute.length() <= 0 ) {
					continue;
				}
				AuthorInfo author = getAuthor( sUserAtribute, _contentFillMode );
				// Only the first unknown name is reported, as a warning rather than an error, so
				// the value can still be accepted.
				if( author == null ) {
					final String sFormat = Messages.UserNamesFieldEditor_UndefinedUserNameWarning;
					return XEditorValidatorResult.createWarningResult( NLS.getFormatted( sFormat,
						new Object[] { sUserAtribute } ) );
				}

			}
			return result;
		}
	}

	/**
	 * Returns the first author whose login or email, as chosen by the mode, matches; null when
	 * none does.
	 */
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

	private static String getUserAttribute( AuthorInfo user, int attribute ) {
		switch( attribute ) {
			case MODE_EMAIL:
				return user.getEmail();
			case MODE_LOGIN:
			// Any unknown mode value falls back to the login.
			default:
				return user.getLogin();
		}
	}

	private boolean isAuthorsEquals( String sAuthor1, String sAuthor2 ) {
		return _bIgnoreUserNameCase ? sAuthor1.equalsIgnoreCase( sAuthor2 ) : sAuthor1.equals( sAuthor2 );
	}

	public static final String DEFAULT_NAMES_SEPARATOR = ",";

}
