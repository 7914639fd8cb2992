package com.appdynamics.voltron.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Set;

/**
 * Substitutes a concrete class for wildcards and type variables inside single-argument
 * parameterized types, producing Guice TypeLiterals.
 */
public class ParameterizedTypeUtils {
    /**
     * This method providdes functioanlity to create parametrized time of type "? super T"
     * or "? extends T" and returns the parametrized type of concrete class.
     *
     * example:
     *  getParametrizedTypeOf((new TypeLiteral<Set<? extends List<? extends Foo>>>(){}).getType(), String.class)
     *  == new TypeLiteral<Set<String>>(){}.getType()
     *
     * @param originType type of parameters that need to be converted to concrete Literal type.
     * @param concreteTypeClass concrete class type which shall be used as substitude for wildcard or
     *                          type variable.
     * @param <CONCRETE> Concrete class type which shall be used as substitude for wildcard or
     *                   type variable.
     * @return parametrized type of concrete class
     */
    @VisibleForTesting
    <CONCRETE> Type getParametrizedTypeOf(Type originType, Class<CONCRETE> concreteTypeClass) {
        // Recurses through nested single-argument types. With String.class, List<? extends Foo>
        // gives List<String>, and Set<List<T>> gives Set<List<String>>.
        if (originType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) originType;
            Type[] fieldArgTypes = parameterizedType.getActualTypeArguments();
            // Types with zero or several arguments, such as Map<K, V>, are rejected rather than
            // partially substituted.
            if (fieldArgTypes.length != 1) {
                throw new UnsupportedOperationException("Only parameterized types with exactly one wildcard supported");
            }
            Type firstType = fieldArgTypes[0];
            // The rebuilt type keeps the raw class but carries no owner type.
            return Types.newParameterizedType(parameterizedType.getRawType(), getParametrizedTypeOf(firstType, concreteTypeClass));

        } else if (originType instanceof WildcardType) {
            // Bounds are discarded: both ? super Foo and ? extends Foo become the concrete class.
            return concreteTypeClass;

        } else if (originType instanceof TypeVariable) {
            return concreteTypeClass;
        } else {
            // Plain classes and any other kind of type are returned unchanged, which ends the
            // recursion.
            return originType;
        }
    }

    /**
     *
     * @param originTypeLiteral Parametrized werapper TypeLiteral, i.e. value for "? super T"
     *                          or "? extends T" if parameterized wildcard.
     *                          Or simple type in case of no wildcard.
     * @param concreteTypeClass Concrete class type which shall be used as substitude for wildcard or type variable.
     * @param <RAW> Parameterized Wrapper class, i.e. type variable or parameterized wildcard of original type
     * @param <CONCRETE> Class of concrete type (without wildcard).
     * @return TypeLiteral of the described type
     */
    public <RAW, CONCRETE> TypeLiteral<RAW> buildConcreteTypeLiteral(TypeLiteral<RAW> originTypeLiteral,
                                                                                         Class<CONCRETE> concreteTypeClass) {
        Type type = originTypeLiteral.getType();
        Type resultType = getParametrizedTypeOf(type, concreteTypeClass);
        //TODO how to resolve this cast warning
        return (TypeLiteral<RAW>) TypeLiteral.get(resultType);
    }

    /**
     * Builds TypeLiteral of type Set<RAW> where RAW is the wildecard in the set.
     * @param originTypeLiteral Parametrized werapper TypeLiteral, i.e. value for Set<RAW>: "? super T"
     *                          or "? extends T" if parameterized wildcard.
     *                          Or simple type in case of no wildcard.
     * @param concreteTypeClass Concrete class type which shall be used as substitude for wildcard or type variable.
     * @param <RAW> Parameterized Wrapper class, i.e. type variable or parameterized wildcard of original type
     * @param <CONCRETE> Class of concrete type (without wildcard).
     * @return TypeLiteral of the described type
     */
    public <RAW, CONCRETE> TypeLiteral<Set<RAW>> buildConcreteSetTypeLiteral(TypeLiteral<RAW> originTypeLiteral,
                                                                                            Class<CONCRETE> concreteTypeClass) {
        // Wrapping in Set first means substitution applies to the element. Foo stays Set<Foo>,
        // while List<T> with Bar.class becomes Set<List<Bar>>.
        ParameterizedType setType = Types.newParameterizedType(Set.class, originTypeLiteral.getType());

        return buildConcreteTypeLiteral((TypeLiteral<Set<RAW>>) TypeLiteral.get(setType), concreteTypeClass);
    }

}
