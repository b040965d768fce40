package proxy;

/**
 * Die exception die ausgeleöst wird wenn eine URL verwendet wird, welche nicht erlaubt ist
 */
@SuppressWarnings("serial")
class NotAllowed extends Exception {

}
