package com.appdynamics.voltron.test.utils;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import java.lang.annotation.Annotation;
import java.util.List;

import org.junit.Assert;
import org.mockito.Mockito;

/**
 * Builds Guice injectors from a target module plus the mock bindings collected by the Builder, and
 * can check whether a key is bound as a singleton.
 */
public class ModuleTester {
  public static final boolean SHOULD_BE_SINGLETON = true;
  public static final boolean SHOULD_NOT_BE_SINGLETON = false;
  /**
   * Passing this to testInject skips the singleton assertion entirely; the two instances are still
   * requested.
   */
  public static final Optional<Boolean> NO_SINGLETON_PARAM = Optional.absent();

  private final Module mockModule;

  protected ModuleTester(Module mockModule) {
    this.mockModule = mockModule;
  }

  public static ModuleTester.Builder builder() {
    return new ModuleTester.Builder();
  }

  public <T> T testInject(Module target, Class<T> requiredClass, boolean shouldBeSingleton) {
    return testInject(target, requiredClass, Optional.of(shouldBeSingleton));
  }

  public <T> T testInject(Module target, Key<T> requiredClass, boolean shouldBeSingleton) {
    return testInject(target, requiredClass, Optional.of(shouldBeSingleton));
  }

  /**
   *
   * @param target The target module to create an injector for.
   * @param requiredClass The class that is bound by the target module
   * @param <T> The required classes type
   * @return the instance from the created injector.
   */
  public <T> T testInject(Module target, Class<T> requiredClass, Optional<Boolean> shouldBeSingleton) {
    return testInject(target, Key.get(requiredClass), shouldBeSingleton);
  }

  /**
   *
   * @param target The target module to create an injector for.
   * @param requiredClass The key that is bound by the target module
   * @param <T> The required classes type
   * @return the instance from the created injector.
   */
  public <T> T testInject(Module target,
                          Key<T> requiredClass,
                          Optional<Boolean> shouldBeSingleton) {
    Injector injector = buildInjector(target);
    T requiredInstance = injector.getInstance(requiredClass);
    // A second lookup on the same injector is what reveals the scope: a singleton returns the same
    // object both times, any unscoped binding returns a new one.
    T secondInstance = injector.getInstance(requiredClass);
    if (shouldBeSingleton.isPresent()) {
      if (shouldBeSingleton.get()) {
        Assert.assertSame("Injected type " + requiredClass + " was not a singleton.",
                          requiredInstance, secondInstance);
      }
      else {
        Assert.assertNotSame("Injected type " + requiredClass + " was a singleton.",
                             requiredInstance, secondInstance);
      }
    }

    // Reached only after the scope assertions pass, since a failed assertion throws first.
    stop();
    return requiredInstance;

  }

  /**
   * Build an injector with a target module whose bindings are overridden by the appendable
   * mock module.
   *
   * @param target The target module to create an injector for.
   * @return a new Guice injector
   */
  public Injector buildinjectorWithOverridingModule(Module target) {
    // Bindings in the mock module replace bindings of the same key in the target instead of
    // clashing with them.
    return createInjector(ImmutableList.<Module>of(
        Modules.override(target).with(mockModule)));
  }

  /**
   * Build an injector with a target module and the appendable mock module.
   *
   * @param target The target module to create an injector for.
   * @return a new Guice injector
   */
  public Injector buildInjector(Module target) {
    // Target and mocks are installed side by side, so a key bound in both makes Guice fail to
    // create the injector; use the overriding variant to replace a target binding.
    List<Module> modules = ImmutableList.<Module>builder().add(target).add(mockModule).build();
    return createInjector(modules);
  }

  /**
   * @return An injector containing only the given mocks
   */
  public Injector buildInjector() {
    List<Module> modules = ImmutableList.<Module>builder().add(mockModule).build();
    return createInjector(modules);
  }

  /**
   * Single point where injectors are created, so subclasses can change how it is done.
   */
  protected Injector createInjector(List<Module> modules) {
    return Guice.createInjector(modules);
  }

  /**
   * Does nothing here; subclasses can override it to release what the injector started after
   * testInject.
   */
  protected void stop() {

  }

  /**
   * Collects two lists: mock modules form the base, and override modules replace any of their
   * bindings with the same key when build() runs.
   */
  public static class Builder {
    private final ImmutableList.Builder<Module> mockModules = ImmutableList.builder();
    private final ImmutableList.Builder<Module> overrideModules = ImmutableList.builder();

    protected Builder() {

    }

    @SuppressWarnings("unchecked")
    public <T> Builder addMock(final Key<T> mockKey) {
      mockModules.add(new AbstractModule() {
        @Override
        protected void configure() {
          // Only the raw type is mocked, so type arguments of the key are lost; for a Key of
          // List<String> the mock is a plain List, and the unchecked cast makes it fit T.
          bind(mockKey).toInstance((T) Mockito.mock(mockKey.getTypeLiteral().getRawType()));
        }
      });
      return this;
    }

    public <T> Builder addMock(final Class<T> mockClass) {
      mockModules.add(new AbstractModule() {
        @Override
        protected void configure() {
          // The mock is created inside configure(), when Guice records the module's bindings, not
          // when addMock is called.
          bind(mockClass).toInstance(Mockito.mock(mockClass));
        }
      });
      return this;
    }

    public <T> Builder addMock(final Class<T> mockClass,
                               final Class<? extends Annotation> annotationClass) {
      mockModules.add(new AbstractModule() {
        @Override
        protected void configure() {
          // Bound only under the annotation, so an unannotated request for the same class does not
          // receive this mock.
          bind(mockClass).annotatedWith(annotationClass).toInstance(Mockito.mock(mockClass));
        }
      });
      return this;
    }

    public <T> Builder addMock(final Class<T> mockClass, final Annotation annotation) {
      mockModules.add(new AbstractModule() {
        @Override
        protected void configure() {
          bind(mockClass).annotatedWith(annotation).toInstance(Mockito.mock(mockClass));
        }
      });
      return this;
    }

    @SuppressWarnings("unchecked")
    public <T> Builder overrideWithMock(final Key<T> mockKey) {
      // Unlike addMock, this binding wins over a binding of the same key from addMock or
      // addModule.
      overrideModules.add(new AbstractModule() {
        @Override
        protected void configure() {
          bind(mockKey).toInstance((T) Mockito.mock(mockKey.getTypeLiteral().getRawType()));
        }
      });
      return this;
    }

    public <T> Builder overrideWithMock(final Class<T> mockClass) {
      overrideModules.add(new AbstractModule() {
        @Override
        protected void configure() {
          bind(mockClass).toInstance(Mockito.mock(mockClass));
        }
      });
      return this;
    }

    public <T> Builder overrideWithMock(final Class<T> mockClass,
                                        final Class<? extends Annotation> annotationClass) {
      overrideModules.add(new AbstractModule() {
        @Override
        protected void configure() {
          bind(mockClass).annotatedWith(annotationClass).toInstance(Mockito.mock(mockClass));
        }
      });
      return this;
    }

    public <T> Builder overrideWithMock(final Class<T> mockClass, final Annotation annotation) {
      overrideModules.add(new AbstractModule() {
        @Override
        protected void configure() {
          bind(mockClass).annotatedWith(annotation).toInstance(Mockito.mock(mockClass));
        }
      });
      return this;
    }

    public Builder addModule(Module module) {
      mockModules.add(module);
      return this;
    }

    public Builder overrideWith(Module module) {
      overrideModules.add(module);
      return this;
    }

    public ModuleTester build() {
      // With no override modules the result carries only the mock modules' bindings.
      return new ModuleTester(Modules
                                  .override(mockModules.build())
                                  .with(overrideModules.build()));
    }

    /**
     * Returns the live builder; modules added to it before build() are included, later additions
     * do not change an already built tester.
     */
    public ImmutableList.Builder<Module> getMockModules() {
      return mockModules;
    }

    public ImmutableList.Builder<Module> getOverrideModules() {
      return overrideModules;
    }
  }
}
