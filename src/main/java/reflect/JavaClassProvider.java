/*
 * Something that stands for a Java class and can return it.
 */
package reflect;

public interface JavaClassProvider {
    Class<?> getJavaClass();
}
