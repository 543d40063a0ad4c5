package com.obtevia.enigma.entity;

/**
 * A model of the device, as the template list names them.
 */
public class modelList {
}
