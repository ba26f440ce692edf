/*
 * Has no state, and each subclass declares its own serialVersionUID.
 */
package com.meltetix.data.entity;

import java.io.Serializable;

/**
 * Base of every entity, so entities can travel in Intents and Bundles as Serializable.
 */
public abstract class GSCBaseEntity implements Serializable {
	static final long serialVersionUID = 4419023478839112101L;
}
