package com.ellelia.xtest.common.ui.editors.text;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.actions.Messages;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.AnswersList;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.dialogs.IXQuestionDialog;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.ResourceException;
import com.ellelia.xtest.resource.api.markers.IMarker;
import com.ellelia.xtest.results.api.SourceChange;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Utility class for common text editors operations.
 */
public final class TextEditorsUtil {

  /**
   * Orders source changes by their source ranges, so overlap checks can compare neighbours only.
   */
  private static class SourceChangeComparator implements Comparator<SourceChange> {

    private final SourceRangeUtil.SourceRangeComparator<ISourceRange> _comparator =
      new SourceRangeUtil.SourceRangeComparator<>();

    @Override
    public int compare( SourceChange o1, SourceChange o2 ) {
      return _comparator.compare( o1.getSourceRange(), o2.getSourceRange() );
    }
  }

  /** Private c'tor */
  private TextEditorsUtil() {
  }

  /**
   * Opens text editor on file positioned on the violation start line.
   * 
   * @param marker violation marker
   */
  public static void openMarker( IMarker marker ) {
    try {
      final ISourceRange sourceRange = marker.getSourceRange();
      IResource resource = marker.getResource();
      // Only file resources can be opened in a text editor; other resources are logged and
      // skipped.
      if( !(resource instanceof IFile) ) {
        Logger.getLogger().warn( "Cannot open editor for a non-file resource " + resource + " / maker " + marker );
        return;
      }
      openLocation( resource, sourceRange );
    } catch( ResourceException ex ) {
      Logger.getLogger().warn( ex );
    }
  }

  /**
   * Opens and highlights location in an editor.
   */
  public static void openLocation( ITestableInput input, ISourceRange sourceRange ) {
    if( !(input instanceof IFile) ) {
      Logger.getLogger().warn( "Cannot open editor for a non-file input " + input );
      return;
    }
    openLocation( (IFile)input, sourceRange );
  }

  /**
   * Opens and highlight location in an editor.
   */
  public static void openLocation( IFile file, ISourceRange sourceRange ) {
    final ITextEditorsManager manager = UUIApplication.get().getTextEditorsManager();
    
    final ITextEditor editor = manager.openEditor( file );
    // The manager may return null when no editor opens; a null range opens without selecting.
    if( editor != null && sourceRange != null ) {
      editor.selectAndReveal( sourceRange );
    }
  }

  public static void createNoFileDialog( String fname ) {
    IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog messageDialog = dialogsFactory.createMessageDialog();
    messageDialog.setTitle( Messages.NO_FILE_TITLE );
    String message = NLS.getFormatted(Messages.NO_FILE_MESSAGE, new Object[] {fname});
    messageDialog.setMessage( message );
    messageDialog.open();
  }

  public static void openExternalLocationAndSelect( File file, ISourceRange sourceRange ) {
    // If no editor is returned the Optional is empty and nothing is selected.
    openExternalLocation( file ).map( e -> selectAndReveal( e, sourceRange ) );
  }

  public static Optional<ITextEditor> openExternalLocation( File file ) {
    final ITextEditorsManager manager = UUIApplication.get().getTextEditorsManager();
    return manager.openExternalEditor( file.toURI() );
  }

  private static ITextEditor selectAndReveal( ITextEditor editor, ISourceRange sourceRange ) {
    if( sourceRange != null ) {
      editor.selectAndReveal( sourceRange );
    }
    return editor;
  }

  /**
   * Return list of dirty editors
   * @return list of dirty editors
   */
  public static List<ITextEditor> getDirtyEditors() {
    final ITextEditorsManager manager = UUIApplication.get().getTextEditorsManager();
    final List<ITextEditor> openedEditors = manager.getOpenedEditors();
    final List<ITextEditor> dirtyEditors = new ArrayList<ITextEditor>();
    for( ITextEditor openedEditor : openedEditors ) {
      if( openedEditor.isDirty() ) {
        dirtyEditors.add( openedEditor );
      }
    }
    return dirtyEditors;
  }
    
  /**
   * Ask user and save modified files if user wants to do it
   * @param dirtyEditors list of dirty editors to be saved
   * @param sDialogTitle title of the message dialog 
   * @param sDialogMessage message (question)
   * @return true if either there was no dirty editor or dirty editors has been saved, false otherwise
   */
  public static boolean saveModifiedFiles( List<ITextEditor> dirtyEditors, String sDialogTitle, String sDialogMessage ) {
    // An empty list needs no question and counts as success.
    if( dirtyEditors.size() == 0 ) {
      return true;
    }
    
    final IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    final IXQuestionDialog dialog = dialogsFactory.createQuestionDialog( AnswersList.createYesNo() );
    dialog.setTitle( sDialogTitle );
    dialog.setMessage( sDialogMessage );
    DialogAnswer answer = dialog.open();
    // Any answer other than YES, including closing the dialog, counts as not saved.
    if( answer != DialogAnswer.YES ) {
      return false;
    }
    
    // Stops at the first failure, leaving the remaining editors unsaved.
    for( ITextEditor dirtyEditor : dirtyEditors ) {
      try {
        dirtyEditor.save();
      } catch( DocumentException exc ) {
        Logger.getLogger().error( exc );
        return false;
      }
    }

    for( ITextEditor dirtyEditor : dirtyEditors ) {
      try {
        dirtyEditor.save();
      } catch( DocumentException exc ) {
        Logger.getLogger().error( exc );
        return false;
      }
    }

    return true;
  }
  
  /**
   * Applies source changes on document, selects and reveal first changed text in editor.
   * Here is the safe version of applySourceChange method with everything work on UI thread.
   * @param editor TextEditor which contains chosen text declarations.
   * @param doc Document which declaration should be modified.
   * @param textChanges List of text changes in document.
   * @return True if the editor is dirty after applying the changes.
   */
  public static boolean safeApplySourceChanges( final ITextEditor editor, final IDocument doc, final List<SourceChange> textChanges ) {
    // A list is used so the UI-thread runnable can hand back its result; the call waits for it to
    // finish.
    final List<Boolean> result = new ArrayList<Boolean>();
    UUIApplication.get().runInUIThread( true, new SafeRunnable() {

      @Override
      public void runImpl() {
        boolean bResult = applySourceChanges( editor, doc, textChanges );
        result.add( bResult );
      }

    } );

    // An empty list means the runnable failed before adding a result, which is reported as false.
    return ( result.size() > 0 && Boolean.TRUE.equals( result.get(0) ) );
  }

  /**
   * Applies source changes on document, selects and reveal first changed text in editor.
   * @param textChanges List of text changes in document.
   * @param editor TextEditor which contains chosen text declarations.
   * @param doc Document which declaration should be modified.
   * @return True if the editor is dirty after applying the changes.
   */
  public static boolean applySourceChanges( final ITextEditor editor, final IDocument doc, final List<SourceChange> textChanges ) {
    if( textChanges == null ) {
      return false;
    }
    // Sorts a copy so the caller's list keeps its order.
    final List<SourceChange> sortedChanges = new ArrayList<SourceChange>( textChanges );
    Collections.sort( sortedChanges, new SourceChangeComparator() );
    if( isChangesOverlaps( sortedChanges ) ) {
      Logger.getLogger().warn( "Cannot apply overlaping source changes." );
      return false;
    }
    
    ISourceRange rangeToSelect = null;
    final int size = sortedChanges.size();
    // Applies changes from last to first, so earlier ranges keep their line and offset positions
    // while later text is replaced.
    for( int i = size - 1; i >= 0; i-- ) {
      final SourceChange sourceChange = sortedChanges.get( i );
      final ISourceRange range = sourceChange.getSourceRange();
      final String text = sourceChange.getText();

      try {
        doc.replaceText( range, text );
      } catch( DocumentException exc ) {
        Logger.getLogger().error( exc );
        // Changes already applied stay in the document when a later replace fails.
        return false;
      }
      
      // Because the loop runs backward, the range kept here belongs to the last change applied,
      // which is the first change in document order. It starts at that change's start and spans
      // the new text on a single line; for example, a start offset of 4 with text "abc" selects
      // offsets 4 to 7.
      if( rangeToSelect == null ) {
        rangeToSelect = new SourceRange( range.getStartLine(), range.getStartLineOffset(), range
          .getStartLine(), range.getStartLineOffset() + text.length() );
      }
    }
    
    if( rangeToSelect != null ) {
      editor.selectAndReveal( rangeToSelect );
    }
    
    return editor.isDirty();
  }

  /**
   * Checks if changes in editors are overlapping. 
   * @param textChanges List of text changes in document.
   * @return True if there are overlapping changes.
   */
  private static boolean isChangesOverlaps( final List<SourceChange> textChanges ) {
    // Needs a sorted list; comparing each range with the next is then enough. Ranges that only
    // touch, where the next one starts exactly at the previous end, do not count as overlapping.
    for( int i = 0; i < textChanges.size() - 1; i++ ) {
      final SourceChange change1 = textChanges.get( i );
      final SourceChange change2 = textChanges.get( i + 1 );
      final ISourceRange range1 = change1.getSourceRange();
      final ISourceRange range2 = change2.getSourceRange();
      
      if( range2.getStartLine() < range1.getEndLine() ) {
        return true;
      } else if( range2.getStartLine() == range1.getEndLine() && range2.getStartLineOffset() < range1.getEndLineOffset() ) {
        return true;
      }
    }
    return false;
  }
}
