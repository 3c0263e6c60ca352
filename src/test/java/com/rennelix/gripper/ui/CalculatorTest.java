/*
 * Checks the calculator screen from start to end against the stub server. It opens the section
 * from the drawer and checks that the product-type spinner holds the server's three types. It then
 * fills and submits the form through calculate and reads the results through tuples. The steps run
 * in order on one view and depend on each other: the rejected form is checked to leave the first
 * result in place.
 */
package com.rennelix.gripper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import com.rennelix.gripper.AppTestCase;
import com.rennelix.gripper.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CalculatorTest extends AppTestCase {

    /**
     * Set in the test before calculate or tuples is called; both read from it.
     */
    private View view;

    /** Fills the form (spinners by position) and taps calculate. */
    private void calculate(String cost, int delivery, int type, String weight, int unit) {
        ((EditText) view.findViewById(R.id.cost)).setText(cost);
        ((Spinner) view.findViewById(R.id.delivery)).setSelection(delivery);
        ((Spinner) view.findViewById(R.id.product_type)).setSelection(type);
        ((EditText) view.findViewById(R.id.weight)).setText(weight);
        ((Spinner) view.findViewById(R.id.unit)).setSelection(unit);
        // settle lets the request task and its callback on the main thread finish before the
        // caller asserts.
        view.findViewById(R.id.calculate).performClick();
        settle();
    }

    private List<String> tuples() {
        // A flat list of labels and values in turn, such as Peso (kg) followed by 0.91.
        return texts(view.findViewById(R.id.tuples));
    }

    @Test
    public void calculatesWithTheServersProductTypes() {
        MainActivity main = startMain();
        view = navigate(main, R.id.drawer_calculator).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.calculator_form).getVisibility());

        Spinner types = view.findViewById(R.id.product_type);
        assertEquals(3, types.getCount());
        assertEquals("Ropa y calzado", types.getItemAtPosition(0).toString());
        assertEquals("Electrónica", types.getItemAtPosition(1).toString());
        assertEquals("Libros", types.getItemAtPosition(2).toString());

        // Delivery positions: 0 Montevideo, 1 Interior; unit positions: 0 kg, 1 lb, 2 g.
        calculate("150", 0, 0, "2", 1);
        // 2 lb becomes 0.91 kg, and with no tax the total is 13.61 + 0.00 + 4.00 = 17.61.
        List<String> first = Arrays.asList("Peso (kg)", "0.91", "Flete (US$)", "13.61",
                "Impuestos (US$)", "0.00", "Entrega Montevideo (US$)", "4.00", "Total (US$)", "17.61");
        assertEquals(first, tuples());
        assertEquals(View.GONE, view.findViewById(R.id.message).getVisibility());

        // An empty weight is told on its field and nothing is sent.
        calculate("250", 1, 1, "", 0);
        EditText weight = view.findViewById(R.id.weight);
        assertEquals(main.getString(R.string.calculator_error_invalid_number), weight.getError().toString());
        // The tuples are unchanged, which shows that no request was made.
        assertEquals(first, tuples());

        calculate("250", 1, 1, "3", 0);
        // The total adds the three charges: 60.00 + 150.00 + 7.50 = 217.50.
        assertEquals(Arrays.asList("Peso (kg)", "3.00", "Flete (US$)", "60.00",
                "Impuestos (US$)", "150.00", "Entrega Interior (US$)", "7.50", "Total (US$)", "217.50"),
                tuples());
        assertEquals(View.GONE, view.findViewById(R.id.message).getVisibility());

        // Over US$ 800 the server sends a message, which shows above the tuples.
        calculate("900", 1, 1, "3", 0);
        // Same form as before, with only the cost raised to 900.
        assertEquals(View.VISIBLE, view.findViewById(R.id.message).getVisibility());
        assertTrue(((TextView) view.findViewById(R.id.message)).getText().toString()
                .startsWith("Las compras de más de US$ 800"));
    }
}
