/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package lantefen.com.parentmdm.util;

public class CacheService {
}
