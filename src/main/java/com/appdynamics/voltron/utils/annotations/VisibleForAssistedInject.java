package com.appdynamics.voltron.utils.annotations;

/**
 * Tag a constructor only when it has been converted to a method to deal with assisted injection,
 * <p>
 * This is generally a bad practice as it points at bad design (should consider Assisted-Build and
 * design notions like immutable, thread-safety, honesty, e.t.c.), and can ineffectively pollute the
 * public/visible API and test accomodators. This should be used only in order to appease thirdparty
 * APIs for the life of a bug and when no good alternative approach exists. The culprit classes
 * should be thoroughly documented as being in violation of DI principles and intentions, e.g. make
 * a strong remark that one should not perform any more "simple-POJO" refactorings on them, and a
 * bug should be filed and linked to.
 * <p>
 * Even if a constructor is tagged with this annotation and then has just a single assisted-inject
 * param and not other params, it is necessary to preserve it. Even in this case, it is never safe
 * to assume that a bean is truly "immutable", as some aspects of its data and behavior may still
 * be well rooted in the single param itself (widespread example: environment), and may be
 * pointless or useless for varied applications, e.g. will always have the same value no matter
 * what. The proper way to deal with this in such scenario is to declare the funciton in a
 * factory interface that has an annotation for the particular module/environment but accept a
 * build-specific "token", such as an id or linkable label instead. This level of indirection is
 * required for building and testing "impured" data without modifying the environment state.
 * 
 *
 */
public @interface VisibleForAssistedInject {
}
