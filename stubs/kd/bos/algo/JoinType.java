/** Stand-in for the Kingdee Cosmic platform: join kinds. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
