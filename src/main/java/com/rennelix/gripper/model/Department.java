package com.rennelix.gripper.model;

/**
 * Uruguay's departments. Declared in position order (alphabetical, as in department_titles_array);
 * rawValue is the server's id, which is not the position.
 */
public enum Department {
    ARTIGAS(2),
    CANELONES(3),
    CERRO_LARGO(4),
    COLONIA(5),
    DURAZNO(6),
    FLORES(7),
    FLORIDA(8),
    LAVALLEJA(9),
    MALDONADO(10),
    MONTEVIDEO(1),
    PAYSANDU(11),
    RIO_NEGRO(12),
    RIVERA(13),
    ROCHA(14),
    SALTO(15),
    SAN_JOSE(16),
    SORIANO(17),
    TACUAREMBO(18),
    TREINTA_Y_TRES(19);

    private final int rawValue;

    Department(int rawValue) {
        this.rawValue = rawValue;
    }

    public int rawValue() {
        return rawValue;
    }

    public int position() {
        return ordinal();
    }

    /**
     * Any position outside 0..18 throws IndexOutOfBoundsException.
     */
    public static Department fromPosition(int position) {
        Department[] values = values();
        if (position < 0 || position >= values.length) {
            throw new IndexOutOfBoundsException();
        }
        return values[position];
    }

    /**
     * Returns null for an unknown raw value.
     */
    public static Department withRawValue(int rawValue) {
        for (Department department : values()) {
            if (department.rawValue == rawValue) {
                return department;
            }
        }
        return null;
    }
}
