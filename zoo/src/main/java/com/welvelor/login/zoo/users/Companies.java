package com.welvelor.login.zoo.users;

import com.welvelor.login.oauth.beans.Environment;
import com.welvelor.login.oauth.users.Application;
import com.welvelor.login.oauth.users.Company;

import io.reactivex.rxjava3.core.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Companies {
	
	/**
	 * 
	 * @param data
	 * 
	 * @return This {@link JSONArray} of {@link JSONObject} representing companies must be in the following form (from result of user validation):
	 * 
	 * [{@code
	 * { 
	 * company: <company>, 
	 * namespace: <namespace>,
	 * secret: <secret>,
	 * allowImpersonate: false 
	 * }
	 * 
	 * }]
	 * 
	 */
	static public Observable<Company> get(JSONArray data) {
		return Observable
				.fromIterable(data)
				.cast(JSONObject.class)
				.distinct(o -> o.optString("company"))
				.map(Companies::create);
	}
	
	/**
	 * 
	 * @param company
	 * 
	 * @return This {@link JSONObject} representing a company must be in the following form:
	 * 
	 * {@code
	 * { 
	 * company: <company>, 
	 * namespace: <namespace>,
	 * application: <application>,
	 * clientId: <clientId>,
	 * secret: <secret>,
	 * allowImpersonate: false 
	 * }
	 * 
	 * }
	 */
	static protected Company create(JSONObject company) {
		
		Company result = new Company();
		
		// The "-test" suffix is stripped from the display name, but the raw value still decides
		// the environment below.
		result.setName(company.optString("company").replaceFirst("-test$", ""));
		
		result.setNamespace(company.optString("namespace"));
		
		result.setApplication(Application.get(company.optString("application")));
		
		result.setClientSecret(company.optString("secret"));
		
		// A name ending in "-test" maps to the Test environment; anything else, including a
		// missing name, maps to Production.
		result.setEnvironment(company.optString("company").endsWith("-test") ? Environment.Test : Environment.Production);
		
		return result;
		
	}

	/**
	 * 
	 * @param data
	 * @param companies
	 * @return Merge the companies parameter into the data parameter (appended to the existing ones if any)
	 */
	static protected JSONObject merge(JSONObject data, JSONArray companies) {
		
		if (!data.has("companies")) {
			
			// The caller's array is stored as is, so later merges append into that same array.
			data.put("companies", companies);
			
			return data;
			
		}
		
		JSONArray merged = data.getJSONArray("companies");
		
		// Entries are appended without checking for duplicates; the same company can appear twice
		// after repeated merges.
		companies.forEach(merged::put);
		
		return data;
		
	}

	/**
	 * Throws if data has no "companies" array, unlike get which accepts any array.
	 */
	static protected Observable<Company> build(JSONObject data) {
		return Observable
				.fromIterable(data.getJSONArray("companies"))
				.cast(JSONObject.class)
				.map(Companies::create);
	}
	
}
