/*
 * Holds one object of any type with an optional id and converts it on request to a string, list,
 * file, bytes or map lookup; every getter reads the same final fields without changing them.
 */
package lordaro;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The value the platform hands every block and gets back, optionally tagged with an id.
 */
public class Var {

  /**
   * One-argument valueOf returns this same instance for a null object.
   */
  public static final Var VAR_NULL = new Var(null, null);

  private final String id;
  private final Object object;

  private Var(String id, Object object) {
    this.id = id;
    this.object = object;
  }

  /**
   * A Var passed in comes back as is, id included, so wrapping twice never nests.
   */
  public static Var valueOf(Object object) {
    if (object instanceof Var) {
      return (Var) object;
    }
    return object == null ? VAR_NULL : new Var(null, object);
  }

  /**
   * Unlike valueOf(Object), this always builds a new Var, even for a null object or a Var.
   */
  public static Var valueOf(String id, Object object) {
    return new Var(id, object);
  }

  public String getId() {
    return id;
  }

  public Object getObject() {
    return object;
  }

  public String getObjectAsString() {
    return object == null ? null : object.toString();
  }

  // Items that are Vars are unwrapped to the objects they hold.
  public List<Object> getObjectAsList() {
    if (object == null) {
      return List.of();
    }
    // A single value that is not a collection becomes a one-item list, e.g. "a" gives ["a"].
    if (!(object instanceof Collection)) {
      return List.of(object);
    }
    return ((Collection<?>) object).stream()
        .map(item -> item instanceof Var ? ((Var) item).getObject() : item)
        .collect(Collectors.toList());
  }

  public File getObjectAsFile() {
    if (object instanceof File) {
      return (File) object;
    }
    // Any other object is read as a path through its toString; a null object reaches new
    // File(null), which throws NullPointerException.
    return object instanceof Path ? ((Path) object).toFile() : new File(getObjectAsString());
  }

  public byte[] getObjectAsByteArray() {
    if (object == null || object instanceof byte[]) {
      return (byte[]) object;
    }
    if (object instanceof File || object instanceof Path) {
      try {
        return Files.readAllBytes(getObjectAsFile().toPath());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    // Anything else, a number for instance, becomes the UTF-8 bytes of its string form.
    return getObjectAsString().getBytes(StandardCharsets.UTF_8);
  }

  public Boolean isEmptyOrNull() {
    return object == null
        || (object instanceof CharSequence && ((CharSequence) object).length() == 0)
        || (object instanceof Collection && ((Collection<?>) object).isEmpty())
        || (object instanceof Map && ((Map<?, ?>) object).isEmpty());
  }

  /**
   * The held object must be a Map, or the cast throws ClassCastException.
   */
  public Object get(String key) {
    return ((Map<?, ?>) object).get(key);
  }
}
