/*
 * Stand-in for the modal dialog library (ModalAnimation): the entrance effects a ModalDialog
 * plays when it shows.
 */
package com.effects.modal.dialog.lib;

public enum ModalAnimation {
	Slidetop,
	Shake
}
