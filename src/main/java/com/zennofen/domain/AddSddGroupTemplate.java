package com.zennofen.domain;

/**
 * Adds the members of a group to a direct debit batch: each member with a mandate and a direct debit
 * amount gets a direct debit collected on the chosen date.
 */
public class AddSddGroupTemplate extends AddGroupTemplate {
}
