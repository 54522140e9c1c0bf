/*
 * Lists the operations a post can carry: none, create, remove.
 */
package com.zalrato.school.models;

public enum DEPostOperation {
	OPERATION_NONE,
	OPERATION_CREATE,
	OPERATION_REMOVE,
}
