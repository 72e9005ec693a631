/*
 * Maps field names to a reply's values, so $43|1|250 gives {Value=250}.
 */
package com.solvitec.florian.ckeeper.utils;

import java.util.HashMap;

/**
 * The fields of one reply, by name. The map is empty after a refused command.
 */
public class CkResult {
    public HashMap<String, String> response;
}
