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

    pageEnd = visibleRows - 1;

    if ( !search( aFilter, true ) ) return false;

    selectedIndex = itemCount > 0 ? itemCount - 1 : 0;
    return true;

  }

	protected final void drawContent( final Graphics aGraphics ) {

		aGraphics.setColor( 0x00eefefe );
		aGraphics.fillRect( 0, 0, width, getAvailableHeight() );

		int lX = Titles.margin( 2 ), lY = 2;

    viewport = null;

		aGraphics.setColor( 0x00000000 );
		final int lItemHeight = font.getHeight() + 2;
		aGraphics.setFont( font );
		visibleRows = getAvailableHeight() / lItemHeight;

    // header block above the rows
    if( selectedIndex < itemCount ) {

      final int lOffsetY = aGraphics.getTranslateY();

      aGraphics.setColor( 0x00b4b4b4 );
      aGraphics.fillRect( 0, selectedIndex * lItemHeight, width, lItemHeight );
      aGraphics.setColor( 0x00000000 );

      for( int i = 0; i < headerLines.length; i++ ) {
        if( headerLines[i] != null ) {
			aGraphics.drawString( Titles.fit( headerLines[i], width, aGraphics.getFont() ), lX, lY, Graphics.TOP | Graphics.LEFT );
          lY += lItemHeight;
        }
      }
			aGraphics.drawLine( 0, lY, width, lY );
      lY++;

	  viewport = new Viewport( 0, lOffsetY, width, itemCount * lItemHeight );

    }
    paintRows( aGraphics, lY + 2, lItemHeight, getAvailableHeight() );

	}

  final protected boolean handleKey( final int aKeyCode ) {


    final int lAction = getGameAction( aKeyCode );

    switch( lAction ) {

	case Canvas.FIRE:

      // show the selected row in full: subject, location or the sender block
      if( selectedIndex == itemCount - 1 ) {

        CalendarManager.setSelectedDate( calendarManager, Z7Socrates.getCurrentDate() );
		showText( "\u00c4mne", headerLines[5], CalendarManager.getInstance() );

      } else if( selectedIndex == itemCount - 2 && headerLines[4] != null ) {

          CalendarManager.setSelectedDate( calendarManager, Z7Socrates.getCurrentDate() );
		  showText( "Plats:", headerLines[4], CalendarManager.getInstance() );

      } else if( selectedIndex != itemCount ) {

      	CalendarManager.setSelectedDate( calendarManager, Z7Socrates.getCurrentDate() );
        final StringBuffer lBuffer = new StringBuffer();

        for( int i = 0; i < 4; ++i ) {
          if( headerLines[i] != null ) {
            lBuffer.append( headerLines[i] );
            if( i == 2 ) {
              final String lAddress = message.getSender().getAddress();
              if( lAddress != null ) {
                lBuffer.append( " <" ).append( lAddress ).append( ">" );
              }
            }
            lBuffer.append( "\n\n" );
          }
        }
		showText( "Sidhuvud", lBuffer.toString(), CalendarManager.getInstance() );

      }
      return false;

	case Canvas.RIGHT:

		calendarManager.commandAction( Commands.nextAppointment, this );
		break;

	case Canvas.LEFT:

		calendarManager.commandAction( Commands.previousAppointment, this );
		break;

    }

    return super.handleKey( aKeyCode );

  }



  private final CalendarManager calendarManager;
  Message message;
  String[] headerLines;

}
