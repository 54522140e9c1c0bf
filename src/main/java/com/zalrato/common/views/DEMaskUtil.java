package com.zalrato.common.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Masks typed input (e.g. CPF "###.###.###-##") and checks CPF numbers.
 */
public class DEMaskUtil {

    private static final String MASK_CPF = "###.###.###-##";

    /**
     * Returns a watcher that rewrites the field's text in the mask's format as the user types.
     */
    public static TextWatcher insert(final EditText editText, DEMaskType type) {
        final String mask = getMask(type);
        return new TextWatcher() {
            private boolean updating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updating) {
                    return;
                }
                String text = s.toString();
                String masked = applyMask(unmask(text), mask);
                if (!masked.equals(text)) {
                    updating = true;
                    editText.setText(masked);
                    editText.setSelection(masked.length());
                    updating = false;
                }
            }
        };
    }

    /**
     * Keeps only the digits of a masked text.
     */
    public static String unmask(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    /**
     * Checks the two verification digits of a CPF given as 11 digits.
     */
    public static boolean isCPF(String cpf) {
        if (cpf == null || !cpf.matches("[0-9]{11}")) {
            return false;
        }
        // Numbers made of one repeated digit pass the arithmetic but are not valid CPFs.
        if (cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
    }

    private static int checkDigit(String cpf, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (cpf.charAt(i) - '0') * (length + 1 - i);
        }
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }

    private static String getMask(DEMaskType type) {
        switch (type) {
            case CPF:
            default:
                return MASK_CPF;
        }
    }

    /**
     * Places the digits on the mask's '#' positions. Literal characters are written only while
     * digits remain, and digits beyond the mask are dropped.
     */
    private static String applyMask(String digits, String mask) {
        StringBuilder result = new StringBuilder();
        int index = 0;
        for (int i = 0; i < mask.length() && index < digits.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                result.append(digits.charAt(index++));
            } else {
                result.append(m);
            }
        }
        return result.toString();
    }
}
