/*
 * Shows a calendar item's header lines above a scrolling body and opens the full text of the row
 * the cursor is on. paintContent draws the non-null entries of headerLines, highlights currentLine
 * and hands the rest of the height to paintBody. handleGameKey reads the same array and the item
 * field when FIRE is pressed. Left and right are forwarded to the CalendarManager as the previous
 * and next appointment commands.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MessageHeaderForm extends BaseScreen {

  public MessageHeaderForm( final CalendarManager calendarManager ) {

    super( true );

    this.calendarManager = calendarManager;
    headerLines = new String[6];

  }

  public boolean applyFilter( final String aFilter ) {

    // The selection is parked on the last visible row before the body is rebuilt. On success the
    // cursor moves to the last line, or to 0 when there are no lines.
    selectedLine = visibleLines - 1;

    if ( !setBody( aFilter, true ) ) return false;

    currentLine = lineCount > 0 ? lineCount - 1 : 0;
    return true;

  }

	protected final void paintContent( final Graphics aGraphics ) {

		aGraphics.setColor( 0x00eefefe );
		aGraphics.fillRect( 0, 0, screenWidth, getClientHeight() );

		int lX = IconLoader.getIndent( 2 ), lY = 2;

    // Cleared on every paint and rebuilt only when the header block is drawn. When currentLine is
    // at or past lineCount, no viewport remains.
    viewport = null;

		aGraphics.setColor( 0x00000000 );
		final int lItemHeight = font.getHeight() + 2;
		aGraphics.setFont( font );
		// Example: a 14-pixel font gives 16-pixel rows, and a 200-pixel client area then holds 12
		// whole rows.
		visibleLines = getClientHeight() / lItemHeight;

    // header block above the rows
    if( currentLine < lineCount ) {

      final int lOffsetY = aGraphics.getTranslateY();

      aGraphics.setColor( 0x00b4b4b4 );
      // The highlight is placed by row index, currentLine times the row height, whatever number of
      // header lines are null and skipped below.
      aGraphics.fillRect( 0, currentLine * lItemHeight, screenWidth, lItemHeight );
      aGraphics.setColor( 0x00000000 );

      for( int i = 0; i < headerLines.length; i++ ) {
        if( headerLines[i] != null ) {
			aGraphics.drawString( IconLoader.fitText( headerLines[i], screenWidth, aGraphics.getFont() ), lX, lY, Graphics.TOP | Graphics.LEFT );
          lY += lItemHeight;
        }
      }
			aGraphics.drawLine( 0, lY, screenWidth, lY );
      lY++;

	  // The viewport spans lineCount rows from the current vertical translation of the graphics
	  // context.
	  viewport = new Viewport( 0, lOffsetY, screenWidth, lineCount * lItemHeight );

    }
    paintBody( aGraphics, lY + 2, lItemHeight, getClientHeight() );

	}

  final protected boolean handleGameKey( final int aKeyCode ) {


    final int lAction = getGameAction( aKeyCode );

    switch( lAction ) {

	case Canvas.FIRE:

      // show the selected row in full: subject, location or the sender block
      if( currentLine == lineCount - 1 ) {

        // Each branch points the calendar at today's date before opening the text view.
        CalendarManager.setSelectedDate( calendarManager, Z7Socrates.getCurrentDate() );
		showText( "\u00c4mne", headerLines[5], CalendarManager.getInstance() );

      } else if( currentLine == lineCount - 2 && headerLines[4] != null ) {

          // Reached when the cursor is on the second-to-last row and a location line exists.
          // Without one, that row falls through to the header-block branch below.
          CalendarManager.setSelectedDate( calendarManager, Z7Socrates.getCurrentDate() );
		  showText( "Plats:", headerLines[4], CalendarManager.getInstance() );

      } else if( currentLine != lineCount ) {

      	CalendarManager.setSelectedDate( calendarManager, Z7Socrates.getCurrentDate() );
        final StringBuffer lBuffer = new StringBuffer();

        // Only indexes 0 to 3 make up this text, each followed by a blank line. Index 2 also gets
        // the organizer address in angle brackets, so item must be non-null whenever that line is
        // set.
        for( int i = 0; i < 4; ++i ) {
          if( headerLines[i] != null ) {
            lBuffer.append( headerLines[i] );
            if( i == 2 ) {
              final String lAddress = item.getOrganizer().getAddress();
              if( lAddress != null ) {
                lBuffer.append( " <" ).append( lAddress ).append( ">" );
              }
            }
            lBuffer.append( "\n\n" );
          }
        }
		showText( "Sidhuvud", lBuffer.toString(), CalendarManager.getInstance() );

      }
      // FIRE consumes the key and returns false without reaching the base handler. LEFT and RIGHT
      // reach it after forwarding their command.
      return false;

	case Canvas.RIGHT:

		calendarManager.commandAction( Commands.nextAppointment, this );
		break;

	case Canvas.LEFT:

		calendarManager.commandAction( Commands.previousAppointment, this );
		break;

    }

    return super.handleGameKey( aKeyCode );

  }



  private final CalendarManager calendarManager;
  Message item;
  String[] headerLines;

}
