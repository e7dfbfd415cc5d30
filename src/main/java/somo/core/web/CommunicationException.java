package somo.core.web;

/**
 * The <code>CommunicationException</code> shows which was wrong during
 * communication
 */
public class CommunicationException extends Exception {

}
