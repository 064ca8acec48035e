/*
 * Deletes the label with the given id from the database.
 */
package cytenex.app

suspend fun deleteLabel(activity: MainActivity, id: Long) {
  activity.db.labels().delete(id)
}
