package jalterix.concurrent;

/**
 * The thread-safe list of the jalterix data model; the JDK list does the work.
 */
public class CopyOnWriteArrayList extends java.util.concurrent.CopyOnWriteArrayList {
}
