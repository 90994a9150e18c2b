/*
 * Reads the monthly city rows of dws.city_consumption_day_aggr, averages them per city and per
 * province, and writes each city beside its province average with a comparison label through
 * WriteUtils.writeToCK.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

object cityavgcmpprovince03 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext

    // There is no LoadUtils.loadAll here, because only the Hive table written by
    // city_consumption_day_aggr02 is read, so that job has to run first.
    spark.sql("use dws")

    spark.sql(
      """
        |select city_name, province_name, total_amount
        |  from city_consumption_day_aggr
        |""".stripMargin).createOrReplaceTempView("temp")

    spark.sql(
      """
        |select city_name, province_name, avg(total_amount) as cityavgconsumption
        |  from temp
        |  group by city_name, province_name
        |""".stripMargin).createOrReplaceTempView("city")
    // This averages every monthly city row rather than the city averages: city A with months 100
    // and 200 and city B with 300 give a province average of 200.
    spark.sql(
      """
        |select province_name, avg(total_amount) as provinceavgconsumption
        |  from temp
        |  group by province_name
        |""".stripMargin).createOrReplaceTempView("province")
    val df = spark.sql(
      """
        |select t1.city_name as cityname, t1.cityavgconsumption, t1.province_name as provincename,
        |  t2.provinceavgconsumption,
        |  case when t1.cityavgconsumption > t2.provinceavgconsumption then '高'
        |    when t1.cityavgconsumption = t2.provinceavgconsumption then '相同'
        |    else '低' end as comparison
        |  from city t1
        |  join province t2
        |    on t1.province_name = t2.province_name
        |""".stripMargin)
    WriteUtils.writeToCK("cityavgcmpprovince", df, "cityname")

    sc.stop()
  }
}
