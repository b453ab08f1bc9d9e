// Stand-in for Umeng update (com.umeng.update.UpdateResponse): what the update check found.
package com.umeng.update;

public class UpdateResponse {
}
