/*
 * A JUnit rule that changes object fields by reflection during a test and puts each one back
 * afterward. setField saves the field's current value on a stack before writing the new one.
 * after() pops the stack and writes each saved value back, and before() empties the stack at the
 * start of each test.
 */
package com.appdynamics.voltron.test.utils;

import java.lang.reflect.Field;
import java.util.Stack;

import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionRule extends ExternalResource {

  private static Logger logger=LoggerFactory.getLogger(ReflectionRule.class);
  /**
   * Restoring in last-in, first-out order matters when one field is set twice: changing x from 1
   * to 2 and then to 3 pushes 1, then 2, so 2 is written back first and 1 last.
   */
  protected Stack<ReflectionChange> changes = new Stack<>();


  @Override
  public void before() {
      changes.clear();
  }

  @Override
  public void after() {
    restoreReflectionChanges();

  }

  public void setField(Object owner, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException
  {
    Field field = getField(owner, fieldName);
    Object original = field.get(owner);
    changes.push(new ReflectionChange(owner, field, original));
    field.set(owner, value);

  }

  private Field getField(Object owner, String fieldName) throws NoSuchFieldException
  {
    Class<?> aClass = owner.getClass();

    while(aClass != null) {
      try {
        Field field = aClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
      } catch(Exception e) {
        aClass = aClass.getSuperclass();
      }
    }
    throw new NoSuchFieldException(fieldName + " is not found");
  }



  private void restoreReflectionChanges() {
    while (!changes.isEmpty()) {
      try {
        ReflectionChange change = changes.pop();
        change.field.set(change.owner, change.originalValue);
      } catch (Exception e) {
        logger.warn("failed to recover field");
      }
    }
  }


  static class ReflectionChange {
    public Field field;
    public Object owner;
    public Object originalValue;

    public ReflectionChange(Object owner, Field field, Object originalValue) {
      this.owner = owner;
      this.field = field;
      this.originalValue = originalValue;
    }
  }
}
