/*
 * Languages for SetLanguage, which sends the getIndex code, so French goes as $70|2.
 */
package com.solvitec.florian.ckeeper.enums;

/**
 * Each constant carries a fixed code, and getIndex returns that code rather than the ordinal.
 */
public enum Languages {
    English(0),
    Spanish(1),
    French(2),
    German(3);

    int index;

    Languages(int x) {
        index = x;
    }

    public int getIndex() {
        return index;
    }
}
