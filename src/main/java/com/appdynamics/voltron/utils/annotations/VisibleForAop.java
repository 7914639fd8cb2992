package com.appdynamics.voltron.utils.annotations;

/**
 * Tags a public member for the sole reason of being able to transparently manipulate its behavior
 * post-compilation via AOP in a consistent manner, acrosscutting an entire class or set of classes,
 * without having to use more spooky interception and inspection techniques and by making it
 * obvious to effectively have "no-op" methods that are intended to be somehow weaved.
 * <p>
 * It is paramount to document the pointcut expectation in an appropriate spot. Foe example, if
 * some abstract utility class is NOT intended to be used directly, and it is enough to simply
 * not include it in the classpath, then it can be documented and in its static initializer via a
 * checkstate(). If this utility is intended to be used internally only by a handful of classes,
 * and it is these classes that are intended to be tagged instead with the annotation, this can
 * be documented individually there.
 * <p>
 * If it is desired to merely alter the default behavior of the method without making it be
 * absolutely necessary for it to be tagged with {@code @VisibleForAop}, a different suggested solution
 * is to provide an implementation, and then then use guice to override it.
 *
 */
public @interface VisibleForAop {
}
