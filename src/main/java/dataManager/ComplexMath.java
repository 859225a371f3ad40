/*
 * Gives the four complex operations that the calibration classes chain to compute and apply their
 * error terms. They work on immutable ComplexReading values, and every result is a new object.
 * Each result takes its frequency from its first operand, so the order of operands decides which
 * frequency a chained result carries.
 */
package dataManager;

/**
 * Complex arithmetic on {@link ComplexReading} values for the calibration error models. Each result keeps the
 * frequency of its first operand.
 */
final class ComplexMath {
    /**
     * Not instantiated.
     */
    private ComplexMath() {
    }

    /**
     * Adds two values.
     * @param a the first value.
     * @param b the second value.
     * @return a + b.
     */
    static ComplexReading add(ComplexReading a, ComplexReading b) {
        return new ComplexReading(a.getReal() + b.getReal(), a.getImaginary() + b.getImaginary(), a.getFrequency());
    }

    /**
     * Subtracts two values.
     * @param a the first value.
     * @param b the second value.
     * @return a - b.
     */
    static ComplexReading subtract(ComplexReading a, ComplexReading b) {
        return new ComplexReading(a.getReal() - b.getReal(), a.getImaginary() - b.getImaginary(), a.getFrequency());
    }

    /**
     * Multiplies two values.
     * @param a the first value.
     * @param b the second value.
     * @return a · b.
     */
    static ComplexReading multiply(ComplexReading a, ComplexReading b) {
        // (a+bi)(c+di) = (ac - bd) + (ad + bc)i. For example, (1+2i)(3+4i) = -5+10i.
        return new ComplexReading(a.getReal() * b.getReal() - a.getImaginary() * b.getImaginary(),
                a.getReal() * b.getImaginary() + a.getImaginary() * b.getReal(), a.getFrequency());
    }

    /**
     * Divides two values.
     * @param a the dividend.
     * @param b the divisor.
     * @return a / b.
     */
    static ComplexReading divide(ComplexReading a, ComplexReading b) {
        // This is |b|², by which a times the conjugate of b is divided. For example, (1+2i)/(1+i)
        // has norm 2 and gives (3+1i)/2 = 1.5+0.5i. If b is 0, double division gives NaN or
        // infinite parts and throws no exception.
        double norm = b.getReal() * b.getReal() + b.getImaginary() * b.getImaginary();
        return new ComplexReading((a.getReal() * b.getReal() + a.getImaginary() * b.getImaginary()) / norm,
                (a.getImaginary() * b.getReal() - a.getReal() * b.getImaginary()) / norm, a.getFrequency());
    }
}
