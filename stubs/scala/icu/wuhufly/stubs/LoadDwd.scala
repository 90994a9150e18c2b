package icu.wuhufly.stubs

import icu.wuhufly.utils.{CreateUtils, ReadUtils, WriteUtils}
import org.apache.spark.sql.functions.lit

/**
 * Stand-in for the upstream ODS/DWD jobs, which are not part of this code: copies the seed tables
 * of ds_db01 into the dwd Hudi tables the jobs read, and creates the Hive databases they write
 * into. Run by stubs/start.sh.
 */
object LoadDwd {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    Seq("dwd", "dws", "features").foreach(db => spark.sql(s"create database if not exists $db"))
    Seq(("customer_inf", "dim_customer_inf", "customer_id"),
      ("product_info", "dim_product_info", "product_id"),
      ("order_master", "fact_order_master", "order_id"),
      ("order_detail", "fact_order_detail", "order_detail_id")).foreach { case (src, tb, key) =>
      val df = ReadUtils.readFromMysql(src, spark).withColumn("etl_date", lit("20220427"))
      WriteUtils.writeToHudi(tb, df = df, record_key = key, overwrite = true)
    }
    spark.stop()
  }
}
