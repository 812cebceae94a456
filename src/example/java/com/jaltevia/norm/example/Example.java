/*
 * Walks two author rows through create, save, read, filtered list, update and delete with the
 * static Norm calls, printing what each step returns. Every later step looks rows up by the ids
 * that the two saves put on ann and bob.
 */
package com.jaltevia.norm.example;

import com.jaltevia.norm.NEntity;
import com.jaltevia.norm.Norm;

/**
 * Uses the library as a caller would, on the table n_author of the database that /norm.properties
 * names, and prints each step. README: scripts/with-mariadb.sh runs it against a throwaway MariaDB.
 */
public class Example {

	public static void main(String[] args) {
		NEntity ann = Norm.create("author").set("full_name", "Ann").set("score", 4);
		NEntity bob = Norm.create("author").set("full_name", "Bob").set("score", 2);
		Norm.save(ann);
		Norm.save(bob);
		System.out.println("saved Ann as id " + ann.getId() + " and Bob as id " + bob.getId());

		NEntity read = Norm.get("author", ann.getId());
		System.out.println("read id " + ann.getId() + ": " + read.get("full_name") + ", score " + read.get("score"));

		// With scores 4 and 2, the > 3 filter prints Ann alone.
		for (NEntity row : Norm.getList("author").setParam("score", ">", 3).run()) {
			System.out.println("listed with score > 3: " + row.get("full_name"));
		}

		Norm.save(bob.set("score", 5));
		System.out.println("updated Bob: score is now " + Norm.getEager("author", bob.getId()).get("score"));

		Norm.delete(ann);
		// Ann's row is gone, so this prints null for the get.
		System.out.println("deleted Ann: Norm.get now returns " + Norm.get("author", ann.getId()));
	}
}
