package yes.yeseft.server.hospitality;

/** The choice of an item of a PED menu. */
public class PinPadMenuEvent {
}
