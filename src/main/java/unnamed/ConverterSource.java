/*
 * Creates a Converter for a source object and reports the value type it handles.
 */
package unnamed;

public interface ConverterSource {
    Converter createConverter(Object source);

    Class getValueType();
}
