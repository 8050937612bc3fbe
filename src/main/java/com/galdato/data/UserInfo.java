/*
 * Plain holder for the user's name and company, written through setters. Both are null until set.
 */
package com.galdato.data;

/**
 * The logged-in user, from the login reply.
 */
public class UserInfo {
	private String name;
	private String company;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}
}
