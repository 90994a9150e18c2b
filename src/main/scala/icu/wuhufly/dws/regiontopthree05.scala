/*
 * Reads dws.city_consumption_day_aggr for 2022 and sums each city's monthly totals into a yearly
 * total. It keeps the three largest cities per province and writes one row of comma-joined names
 * and amounts per province through WriteUtils.writeToCK.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

object regiontopthree05 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext

    spark.sql("use dws")
    // row_number keeps at most three cities even when totals tie, and provinces with fewer cities
    // keep all of them.
    spark.sql(
      """
        |select city_name, province_name, total_amount
        |from (
        |select city_name, province_name, total_amount,
        |  row_number() over(partition by province_name order by total_amount desc) as rn
        |from (
        |select city_name, province_name, sum(total_amount) as total_amount
        |  from city_consumption_day_aggr
        |  where year=2022
        |  group by city_name, province_name
        |) t1
        |) t1
        |where rn <=3
        |""".stripMargin).createOrReplaceTempView("temp")

    // Both lists are built from the same grouped rows, so each holds up to three entries.
    val df = spark.sql(
      """
        |select province_name as provincename,
        |  concat_ws(',', collect_list(city_name)) as citynames,
        |  concat_ws(',', collect_list(total_amount)) as cityamount
        |  from temp
        |  group by province_name
        |""".stripMargin)
    WriteUtils.writeToCK("regiontopthree", df, "provincename")

    sc.stop()
  }
}
