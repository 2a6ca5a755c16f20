/** Stand-in for the Kingdee Cosmic platform: error raised by the DataSet engine. */
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    public AlgoException(String message) {
        super(message);
    }
}
