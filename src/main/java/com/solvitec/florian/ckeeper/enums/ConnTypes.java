/*
 * Picks the port Connect dials: HostMachine the host port, OfficeMachine the office port.
 */
package com.solvitec.florian.ckeeper.enums;

/**
 * HostMachine connects to the host port, OfficeMachine to the office port.
 */
public enum ConnTypes {
    HostMachine,
    OfficeMachine
}
