package com.ellelia.xtest.results.violations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Grupa indywidualnego czasu. Umożliwia grupowanie zakresów czasu.
 */
public final class TimeGroup {

  /**
   * Wszystkie istniejące grupy czasu.
   */
  private static final List<TimeGroup> TIME_GROUPS = Collections.synchronizedList( new ArrayList<TimeGroup>() );

  /**
   * Minimalny czas z zakresu.
   */
  private long _lMinTime = -1;

  /**
   * Maksymalny czas z zakresu (gdy maxTime == -1, znaczy to ze grupujemy tylko indywidualne czasy).
   */
  private long _lMaxTime = -1;

  /**
   * Etykieta grupy.
   */
  private String _sLabel = null;

  /**
   * Zwraca grupy czasu dla podanego czasu, utworzonego na podstawie marginesu czasu.
   * 
   * @param lTime Czas.
   * @return Grupa.
   */
  public static TimeGroup getTimeGroup( long lTime ) {
    // Matching, creating and merging all happen under the list's lock, so two callers cannot
    // register overlapping groups. Iterating a synchronizedList also requires holding this lock.
    synchronized( TIME_GROUPS ) {
      final List<TimeGroup> oGroups = new ArrayList<TimeGroup>();
      for( TimeGroup timeGroup : TIME_GROUPS ) {

        // czas moze nalezec do wiecej niz jednej grupy - wtedy sa one laczone ponizej
        if( timeGroup.update( lTime ) ) {
          oGroups.add( timeGroup );
        }
      }
      switch( oGroups.size() ) {
        // tworzymy nowa grupe
        case 0: {
          // No group is within the margin, so a new single-time group is registered.
          TimeGroup group = new TimeGroup( lTime );
          TIME_GROUPS.add( group );
          return group;
        }
          // zwracamy jedyna znaleziona
        case 1: {
          return oGroups.get( 0 );
        }
      }

      // zwracamy pierwsza z listy
      Iterator<TimeGroup> iter = oGroups.iterator();
      TimeGroup timeGroup = iter.next();

      // dolaczamy pozostale grupy do pierwszej
      while( iter.hasNext() ) {
        TimeGroup oGroupToMerge = iter.next();
        timeGroup.merge( oGroupToMerge );
        // usuwamy z listy, jej zakres jest teraz w grupie wynikowej
        TIME_GROUPS.remove( oGroupToMerge );
      }

      return timeGroup;
    }
  }

  /**
   * Usuwa aktualne grupy czasu.
   */
  public static void resetTimeGroups() {
    // Clears the registry only. Groups already handed out keep their ranges but are no longer
    // found by getTimeGroup.
    TIME_GROUPS.clear();
  }

  /**
   * Inicjalizuje grupę czasu dla podanego czasu. Grupa za pomocą metody
   * {@link TimeGroup#update(long)}
   * może zacząć przyjmować też czasy różne od tego podanego przy tworzeniu.
   * 
   * @param sInitialTime Inicjalny czas.
   */
  public TimeGroup( long sInitialTime ) {
    // _lMaxTime stays -1, which marks a group holding a single time.
    _lMinTime = sInitialTime;
  }

  /**
   * Sprawdza, czy dana grupa czasu akceptuje podany czas. Maksymalny margines błędu jest równy
   * {@value #_TIME_MARGIN} ms.
   * 
   * @param lTime Czas
   * @return <code>true</code> jezeli akceptuje.
   */
  public boolean accept( long lTime ) {

    // jezeli tylko indywidualny czas byl dodawany
    if( !isRange() ) {

      // czas jest w granicach marginesu bledu
      if( TimeGroup.compare( _lMinTime, lTime ) == 0 ) {
        return true;
      }
      else {
        return false;
      }
    }

    if( lTime < _lMinTime ) {

      // czas jest w granicach marginesu bledu
      if( TimeGroup.compare( lTime, _lMinTime ) == 0 ) {
        return true;
      }
      else {
        return false;
      }
    }

    if( lTime > _lMaxTime ) {

      // czas jest w granicach marginesu bledu
      if( TimeGroup.compare( _lMaxTime, lTime ) == 0 ) {
        return true;
      }
      else {
        return false;
      }
    }

    // akceptujemy
    return true;
  }

  /**
   * Aktualizuje zakres czasu grupy. Dostosowuje dostarczony czas z marginesem błędu.<br>
   * Uwaga! czas zostanie zaakceptowany, jeżeli zezwala na to metoda {@link #accept(long)}.
   * 
   * @param lTime Nowy czas do aktualizacji.
   * @return <code>true</code> jeżeli podany czas został zaakceptowany.
   */
  public boolean update( long lTime ) {

    if( !accept( lTime ) ) {
      return false;
    }

    // oznaczamy ze teraz bedzie przechowywany zakres czasu a nie tylko jedna
    // wartość
    if( !isRange() ) {
      // The first extra time turns a single time into a range, ordered so that min is at most max.
      long lInitialTime = _lMinTime;
      _lMinTime = Math.min( lInitialTime, lTime );
      _lMaxTime = Math.max( lInitialTime, lTime );
    }
    else {
      if( lTime < _lMinTime ) {
        _lMinTime = lTime;
      }
      else if( lTime > _lMaxTime ) {
        _lMaxTime = lTime;
      }
    }

    // The cached label no longer matches the range, so it is rebuilt on the next getLabel.
    resetLabel();
    return true;
  }

  /**
   * Joins when either end of the other group is within this group's margin, and the result spans
   * both groups. Removing the other group from the registry is left to the caller. On false,
   * nothing changes.
   */
  public boolean merge( TimeGroup timeGroup ) {

    // jezeli krancowe grupy czasow pasuja - łączymy
    if( !accept( timeGroup._lMinTime ) && !accept( timeGroup._lMaxTime ) ) {
      return false;
    }

    _lMinTime = Math.min( _lMinTime, timeGroup._lMinTime );
    _lMaxTime = Math.max( _lMaxTime, timeGroup._lMaxTime );
    resetLabel();
    return true;
  }

  /**
   * Zwraca czytelna etykiete zakresu czasu.
   * 
   * @return Czytelna etykieta zakresu czasu.
   */
  public synchronized String getLabel() {
    // The label is built lazily and cached until resetLabel, using the default time zone. A single
    // time gives "date HH:mm". A range gives "date [HH:mm - HH:mm]", with the date of the start
    // only, and the end is dropped when both format to the same minute.
    if( _sLabel == null ) {
      // Both shared formatters are guarded by the date formatter's monitor.
      synchronized( VIOL_DATE_FORMATTER ) {
      Date firstDate = new Date( _lMinTime );
      String sDate = VIOL_DATE_FORMATTER.format( firstDate );
      String sStartTime = VIOL_HOUR_FORMATTER.format( firstDate );
      if( !isRange() ) {
        _sLabel = sDate + " " + sStartTime; //$NON-NLS-1$
      }
      else {
        Date lastDate = new Date( _lMaxTime );
        String sEndTime = VIOL_HOUR_FORMATTER.format( lastDate );
        StringBuffer buffer = new StringBuffer();
        buffer.append( sDate );
        buffer.append( " [" ).append( sStartTime ); //$NON-NLS-1$
        if( !sStartTime.equals( sEndTime ) ) {
          buffer.append( " - " ).append( sEndTime ); //$NON-NLS-1$
        }
        buffer.append( "]" ); //$NON-NLS-1$
        _sLabel = buffer.toString();
      }
      }
    }
    return _sLabel;
  }

  /**
   * Resetuje etykietę.
   */
  private synchronized void resetLabel() {
    _sLabel = null;
  }

  @Override
  public String toString() {
    return getLabel();
  }

  /**
   * Informuje czy ten obiekt zawiera zakres czasu, czy tylko jeden czas.
   * 
   * @return <code>true</code> jezeli zawiera zakres czasu.
   */
  private boolean isRange() {
    // A range is marked by a positive _lMaxTime. At -1, only _lMinTime holds a time.
    if( _lMaxTime > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Porównuje czasy i informuje, czy podany czas jest w dopuszczalnych granicach.
   * 
   * @param lTime1 Czas 1.
   * @param lTime2 Czas 2.
   * @return <code>0</code> jezeli czasy są równe w granicach marginesu, <code>-1</code> jezeli lTime1 < lTime2 lub
   * <code>1</code> jezeli lTime1 > lTime2.
   */
  private static int compare( long lTime1, long lTime2 ) {
    // Example: 10:00 against 10:04:59 gives 0, and 10:00 against 10:05 gives -1.
    final long lDiff = lTime1 - lTime2;
    return (Math.abs( lDiff ) < _TIME_MARGIN) ? 0 : (lDiff < 0 ? -1 : 1);
  }

  /**
   * Margines błędu w ms.
   */
  private static final long _TIME_MARGIN = 5 * 60 * 1000L; // 5 min.

  /**
   * Format daty dla violations.
   */
  public static final String VIOL_DATE_PATTERN = "yyyy/MM/dd"; //$NON-NLS-1$

  /**
   * Format godziny dla violations.
   */
  public static final String VIOL_HOUR_PATTERN = "HH:mm"; //$NON-NLS-1$

  /**
   * Formater daty dla violations.
   */
  private static final SimpleDateFormat VIOL_DATE_FORMATTER = new SimpleDateFormat( VIOL_DATE_PATTERN );

  /**
   * Formater godziny dla violations.
   */
  private static final SimpleDateFormat VIOL_HOUR_FORMATTER = new SimpleDateFormat( VIOL_HOUR_PATTERN );
}
