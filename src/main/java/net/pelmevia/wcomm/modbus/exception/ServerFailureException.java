package net.pelmevia.wcomm.modbus.exception;

/**
 * Thrown when the MODBUS server fails to process a request.
 */
public class ServerFailureException extends Exception {

}
