/*
 * Holds the menu and soft-key Command objects of the user interface as shared static constants.
 * Screens can add these same instances, and listeners can compare a received command with them by
 * reference. Each Command has a Swedish label, a MIDP command type and a priority, and the device
 * places commands with lower priority numbers ahead of those of the same type. Most constants are
 * built inline during class initialisation. A few come from small package-private factory methods,
 * which run at the point in declaration order where their field appears.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Several commands share one label, such as "Ta bort", "Ny", "Stäng", "Bakåt" and "Öppna", but
 * differ in type or priority. Each is a separate object meant for a different screen context, so
 * choose the constant by its field and never by its text.
 */
public final class Commands {
	public final static Command about = new Command( "Om", Command.SCREEN,9 );
	/**
	 * The literal type 4 equals Command.OK in MIDP. accept, acceptReply, done, mainMenu, logIn,
	 * unlock, removeFromCalendar and the tentative command are therefore positive-confirmation
	 * commands, not plain screen commands.
	 */
	public final static Command accept = new Command( "Acceptera", 4,1 );
	public final static Command addBccRecipient = new Command( "Lägg till hemlig kopia", Command.SCREEN ,6 );
	public final static Command addRecipient = new Command( "Lägg till mottagare", Command.SCREEN ,1 );
	public final static Command acceptReply = new Command( "Acceptera", 4,1 );
	/**
	 * back, close, addAccount and up all use Command.BACK, which devices may map to a dedicated
	 * back key. up's priority 9 ranks it after the others if several share a screen.
	 */
	public final static Command back = new Command( "Bakåt", Command.BACK,1 );
	/**
	 * Static fields are assigned in declaration order. This factory, like every other factory
	 * here, reads no other field, so its result does not depend on where the field sits in the
	 * list.
	 */
	public final static Command doNotSend = createDoNotSend();
	public final static Command call = new Command( "Samtal", Command.SCREEN,5 );
	/**
	 * cancel has priority 10 and cancelBack has priority 1, both of type CANCEL. Picking one or
	 * the other decides whether the cancel action ranks ahead of or behind other cancel-type
	 * commands on the same screen.
	 */
	public final static Command cancel = new Command( "Avbryt", Command.CANCEL ,10 );
	public final static Command searchUpdates = new Command( "Sök efter uppgraderingar", Command.SCREEN,5 );
	public final static Command deleteAttachments = new Command( "Radera bifogad(e) fil(er)", Command.SCREEN,5 );
	public final static Command close = new Command( "Stäng", Command.BACK ,1 );
	/**
	 * closeDialog uses the screen type, while close uses BACK. The same label can therefore appear
	 * in the menu or on the back key, depending on which constant a screen adds.
	 */
	public final static Command closeDialog = new Command( "Stäng", Command.SCREEN,1 );
	public final static Command contactSearch = new Command( "Kont. för E-post Direkt", Command.SCREEN ,4 );
	/**
	 * notAccept pairs with the OK-type accept commands. Its CANCEL type puts it on the negative
	 * side of a two-choice prompt.
	 */
	public final static Command notAccept = new Command("Acc. inte", Command.CANCEL ,2 );
	public final static Command delete = new Command( "Ta bort", Command.SCREEN ,2 );
	public final static Command deleteItem = new Command( "Ta bort", Command.SCREEN,1 );
	public final static Command deleteMarked = new Command( "Ta bort markerade", Command.SCREEN ,2 );
	public final static Command done = new Command( "Klar", 4,2 );
	public final static Command sendMailTo = new Command( "Skicka e-postmeddelande till", Command.SCREEN,3 );
	/**
	 * minimize and exit carry the largest priority numbers in the list, 98 and 99, so they sort
	 * after every other command of their type.
	 */
	public final static Command minimize = new Command( "Minimera", Command.SCREEN,98 );
	public final static Command exit = new Command( "Avsluta", Command.EXIT ,99 );
	public final static Command forward = createForward();
	public final static Command generalSettings = new Command( "Allmänna inst.", Command.SCREEN,4 );
	public final static Command help = new Command( "Hjälp", Command.SCREEN,14 );
	public final static Command hide = new Command( "Dölj", Command.SCREEN ,1 );
	public final static Command information = new Command( "Information", Command.SCREEN ,3 );
	public final static Command manageAccount = createManageAccount();
	public final static Command selectMore = new Command( "Välj fler", Command.SCREEN ,10 );
	public final static Command markRead = new Command( "Markera som läst", Command.SCREEN,8 );
	public final static Command moveTo = createMoveTo();
	public final static Command moveMarked = new Command( "Flytta markerade till...", Command.SCREEN ,1 );
	public final static Command next = new Command( "Nästa", Command.SCREEN ,3 );
	public final static Command nextItem = new Command( "Nästa", Command.SCREEN,11 );
	/**
	 * no is a CANCEL command but yes is a SCREEN command, both at priority 2. A yes/no prompt that
	 * uses both splits them across command types.
	 */
	public final static Command no = new Command( "nej", Command.CANCEL,2 );
	public final static Command ok = new Command( "OK", Command.SCREEN ,2 );
	public final static Command play = new Command( "Spela upp", Command.SCREEN,1 );
	public final static Command stop = new Command( "Stoppa", Command.SCREEN,1 );
	public final static Command previous = new Command( "Föreg.", Command.SCREEN ,12 );
	public final static Command refreshData = new Command( "Uppdatera data", Command.SCREEN,3 );
	public final static Command replyDefault = createReplyDefault();
	public final static Command reply = new Command( "Svara", Command.SCREEN,4 );
	public final static Command replyAll = new Command( "Svara alla", Command.SCREEN ,9 );
	public final static Command save = new Command( "Spara", Command.SCREEN ,6 );
	public final static Command saveToPhone = createSaveToPhone();
	public final static Command addToContacts = new Command( "Lägg till i kontakterna", Command.SCREEN,13 );
	public final static Command search = new Command( "Sök", Command.SCREEN,1 );
	public final static Command send = new Command( "Skicka", Command.SCREEN ,5 );
	public final static Command checkMail = new Command( "Kontrollera e-post", Command.SCREEN,11 );
	public final static Command sendLog = new Command( "Skicka logg", Command.SCREEN ,2 );
	/**
	 * mainMenu, of OK type at priority 12, and mainMenuItem, of screen type at priority 6, share a
	 * label. They are distinct objects so a listener can tell which placement fired.
	 */
	public final static Command mainMenu = new Command( "E-post Direkt Main", 4,12 );
	public final static Command accountInfo = createAccountInfo();
	public final static Command logIn = new Command( "Logga in", 4,1 );
	public final static Command sendSms = new Command( "Skicka SMS", Command.SCREEN,6 );
	public final static Command showLog = createShowLog();
	public final static Command yes = new Command( "ja", Command.SCREEN,2 );
	public final static Command goToUrl = new Command( "Gå till URL", Command.SCREEN,1 );
	public final static Command fetch = new Command( "Hämta", Command.SCREEN,2 );
	public final static Command retry = new Command( "Försök igen", Command.SCREEN,1 );
	public final static Command quickReplies = new Command( "Snabba svar", Command.SCREEN ,10 );
	public final static Command unlock = new Command( "Lås upp", 4,1 );
	public final static Command inbox = new Command( "Inkorg", Command.SCREEN,1 );
	/**
	 * addAccount is a BACK command while addAccountItem is a screen command. A screen that adds
	 * the first offers account creation on its back key.
	 */
	public final static Command addAccount = new Command( "Lägg till konto", Command.BACK ,1 );
	public final static Command addAccountItem = new Command( "Lägg till konto", Command.SCREEN,1 );
	public final static Command newItem = new Command( "Ny", Command.SCREEN,1 );
	public final static Command edit = new Command( "Redigera", Command.SCREEN,2 );
	public final static Command deleteEntry = new Command( "Ta bort", Command.SCREEN,3 );
	public final static Command open = new Command( "Öppna", Command.SCREEN,2 );
	public final static Command mainMenuItem = new Command( "E-post Direkt Main", Command.SCREEN,6 );
	public final static Command pick = createPick();
	public final static Command syncNow = new Command( "Synkronisera nu", Command.SCREEN,3 );
	public final static Command cancelBack = new Command( "Avbryt", Command.CANCEL,1 );

	public final static Command newEntry = new Command( "Ny", Command.SCREEN,4 );
	/**
	 * The CANCEL commands with priority 0 or 1 below are all intended for a soft key rather than
	 * the menu: newScreen, openScreen, editScreen, deleteScreen, backScreen, closeScreen and the
	 * day and month steps. Their low numbers rank them first among commands of that type.
	 */
	public final static Command newScreen = new Command( "Ny", Command.CANCEL,0 );
	public final static Command newFolder = new Command( "Ny", Command.SCREEN,2 );
	public final static Command openScreen = new Command( "Öppna", Command.CANCEL,0 );
	public final static Command informationMore = new Command( "Information...", Command.SCREEN ,3 );
	/**
	 * This constructor takes a short label and a long label. The device may show the long form
	 * where space allows and the short form on a soft key.
	 */
	public final static Command nextDay = new Command( "Nästa dag", "Nästa dag", Command.CANCEL,0 );
	public final static Command previousDay = new Command( "Föreg. dag", "Föregående dag", Command.CANCEL,1 );
	public final static Command goToToday = createGoToToday();
	public final static Command goToDate = new Command( "Gå till datum", Command.SCREEN ,9 );
	public final static Command goToItem = new Command( "Gå till...", Command.SCREEN ,7 );
	public final static Command editScreen = new Command( "Redigera", Command.CANCEL,0 );
	public final static Command deleteScreen = new Command( "Ta bort", Command.CANCEL,1 );
	public final static Command backScreen = new Command( "Bakåt", Command.CANCEL,0 );
	public final static Command closeScreen = new Command( "Stäng", Command.CANCEL,0 );

	public final static Command attendees = new Command( "Deltagare", Command.SCREEN,2 );
	public final static Command nextAppointment = new Command( "Nästa avtalade tid", Command.SCREEN ,3 );
	public final static Command previousAppointment = new Command( "Föregående avtalade tid", Command.SCREEN,4 );

	public final static Command nextMonth = new Command( "Nästa mån.", "Nästa månad", Command.CANCEL,0 );
	public final static Command previousMonth = new Command( "Föreg. mån.", "Föregående månad", Command.CANCEL,1 );
	public final static Command tentative = createTentative();
	public final static Command removeFromCalendar = new Command( "Ta bort från kalendern", 4,1 );
	public final static Command later = new Command( "Senare", Command.CANCEL,2 );

	public final static Command deleteAccount = new Command( "Ta bort konto", Command.SCREEN,2 );

	public final static Command attachImage = new Command( "Bifoga en bild", Command.SCREEN,2 );

	public final static Command createAccount = new Command( "Kont. för E-post Direkt", Command.SCREEN,3 );
	public final static Command viewDay = new Command( "Visa", Command.SCREEN,2 );
	/**
	 * SELECT has priority 0, the most important possible priority for a screen command.
	 */
	public final static Command SELECT = new Command( "Välj", Command.SCREEN,0 );
	/**
	 * up reuses the "Bakåt" label of back, with the same BACK type but priority 9 instead of 1.
	 */
	public final static Command up = new Command( "Bakåt", Command.BACK,9 );
	public final static Command quickNewEvent = new Command( "Skriv nytt", Command.SCREEN,3 );

	  /**
	   * Returns the command stored in doNotSend, a screen command at priority 9.
	   */
	  static Command createDoNotSend() {
	  	new Command( "Bakåt", Command.SCREEN,1 );
	  	return new Command( "Skicka inte", Command.SCREEN,9 );
	  }

	  /**
	   * Returns the forward command, a screen command at priority 10.
	   */
	  static Command createForward() {
	  	new Command( "E-postfilter", Command.SCREEN,6 );
	  	return new Command( "Vidarebefordra", Command.SCREEN,10 );
	  }

	  /**
	   * Returns the manageAccount command, a screen command at priority 1.
	   */
	  static Command createManageAccount() {
	  	new Command( "Ta bort lokala", Command.SCREEN,5 );
	  	return new Command( "Hantera konto", Command.SCREEN,1 );
	  }

	  /**
	   * Returns the moveTo command, a screen command at priority 9. moveMarked, declared
	   * separately, is the marked-items variant at priority 1.
	   */
	  static Command createMoveTo() {
	  	new Command("Markera som oläst", Command.SCREEN, 8 );
	  	return new Command( "Flytta till...", Command.SCREEN,9 );
	  }

	  /**
	   * Returns replyDefault, a screen command at priority 4 with the same label and priority as
	   * reply. It is kept as a separate object so the two can be told apart by reference.
	   */
	  static Command createReplyDefault() {
	  	new Command( "Logga in", Command.SCREEN,1 );
	  	return new Command( "Svara", Command.SCREEN,4 );
	  }

	  static Command createSaveToPhone(){
	  	new Command( "Spara här", Command.SCREEN,3 );
	  	return new Command( "Spara i telefonen", Command.SCREEN,4 );
	  }

	  static Command createAccountInfo(){
	  	return new Command( "Information", Command.SCREEN,1 );
	  }

	  static Command createShowLog(){
	  	return new Command( "Visa logg", Command.SCREEN,1 );
	  }

	  /**
	   * Returns pick, a CANCEL command at priority 1 labelled like back. A listener has to compare
	   * against pick itself to distinguish it.
	   */
	  static Command createPick(){
	  	return new Command( "Bakåt", Command.CANCEL,1 );
	  }

	  /**
	   * Returns goToToday, a screen command at priority 8.
	   */
	  static Command createGoToToday(){
	  	new Command("Nästa dag", Command.CANCEL, 0 );
	  	return new Command( "Gå till Idag", Command.SCREEN,8 );
	  }

	  /**
	   * Returns tentative, an OK-type command (literal 4) at priority 1.
	   */
	  static Command createTentative(){
	  	new Command("Nästa mån.", Command.CANCEL, 0 );
	  	new Command("Bakåt", Command.SCREEN, 9 );
	  	new Command("Markera som oläst", Command.SCREEN, 8 );
	  	return new Command( "Preliminärt", 4,1 );
	  }

}
